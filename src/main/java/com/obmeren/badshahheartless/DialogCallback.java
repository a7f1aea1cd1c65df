package com.obmeren.badshahheartless;

/** Receives, on the main thread, the tags read by AssetMetadataTask or FileInfoLoader. */
public interface DialogCallback {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
