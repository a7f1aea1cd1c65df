package com.obmeren.badshahheartless;

/**
 * What the screens see of the download cache. AudioCacheService implements it.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
