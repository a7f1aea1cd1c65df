/*
 * Reads tags from a bundled asset's byte range into a TrackInfo, closing the descriptor and
 * retriever either way, then hands the result, null on any failure, to the dialog callback.
 */
package com.obmeren.badshahheartless;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads artist, album and year of a bundled asset, given its descriptor, which it closes. */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        try (AssetFileDescriptor asset = assets[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length select the asset's bytes within the packaged file the
            // descriptor points into.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            // An IOException or runtime failure yields null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
