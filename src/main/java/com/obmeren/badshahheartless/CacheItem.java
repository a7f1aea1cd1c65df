package com.obmeren.badshahheartless;

/**
 * One entry of the audio cache map. fileName holds the entry's key (the track URI), which is what
 * AudioCacheService.getItemPath takes; path is where its file is kept. A flagged entry is a
 * recorded download.
 */
public class CacheItem {
    public String fileName = "";
    public boolean flagged;
    public CacheState state = CacheState.NONE;
    int progress;
    String path = "";

    /** A blank entry, for lookups that find nothing. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR
    }
}
