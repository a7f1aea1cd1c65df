package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by extra FILENAME. A loaded map is registered with
 * AudioCacheService.putCacheMap under that name before LOADED goes out. Every broadcast carries
 * the request's extras, so FILENAME and MERGE_AND_DELETE come back as they were sent.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // A load still running when the service goes is dropped and reported as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(null);
        String result = "LOADED";
        try {
            map.load(this, filename);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if (cancelled) {
            result = "CANCELLED";
        } else if (result.equals("LOADED")) {
            AudioCacheService.putCacheMap(filename, map);
        }
        AudioCacheService.sendReply(this, "com.obmeren.badshahheartless.AudioCacheLoader.broadcast." + result, intent);
    }
}
