package com.obmeren.badshahheartless;

import android.media.MediaMetadataRetriever;

/** Artist, album and year read from an audio file's tags (null where a tag is missing). */
public class TrackInfo {
    public final String artist, album, year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
