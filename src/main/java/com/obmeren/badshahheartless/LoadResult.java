package com.obmeren.badshahheartless;

/**
 * A live stream's status as its server's status page tells it. empty() is one shared instance
 * that means "no status": callers compare it by identity and treat it like null.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while a source feeds the stream. */
    public final int online;
    public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The title now playing on the stream, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
