package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extras KEY and PATH) in the cache map of the file
 * named by extra AUDIO_CACHE_FILENAME and saves that file. The map registered under the name is
 * the one in use; otherwise the saved file is read, or a new one begun. SAVED, CANCELLED and
 * ERROR carry the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes into the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An update not yet written when the service goes is reported as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obmeren.badshahheartless.extra.KEY");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.obmeren.badshahheartless.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // No saved map yet: the new one starts with this entry.
                    }
                }
                map.setPath(key, intent.getStringExtra("com.obmeren.badshahheartless.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        AudioCacheService.sendReply(this, "com.obmeren.badshahheartless.AudioCacheUpdater.broadcast." + result, intent);
    }
}
