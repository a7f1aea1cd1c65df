package com.obmeren.badshahheartless;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads artist, album and year of an audio file that is not bundled: an http URL or a path. */
public class FileInfoLoader extends LoadTask<String, TrackInfo> {
    private final DialogCallback callback;

    public FileInfoLoader(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uri) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(uri[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
