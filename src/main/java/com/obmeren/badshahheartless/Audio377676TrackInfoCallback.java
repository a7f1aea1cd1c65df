/*
 * Fills the activity's track-info fields from the tags read for one item and swaps dialog 3 for
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the tags when there are any.
 */
package com.obmeren.badshahheartless;

final class Audio377676TrackInfoCallback implements DialogCallback {

    final Audio377676 activity;

    final AudioItem audioItem;

    Audio377676TrackInfoCallback(Audio377676 activity, AudioItem audioItem) {
        super();

        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {

        activity.removeDialog(3);
        Audio377676.clearTrackInfoTask(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null TrackInfo means the file could not be read, so the tag fields become empty
        // strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio377676.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The pending item is cleared only after all fields and the flag are set, just before
        // dialog 2 opens.
        Audio377676.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
