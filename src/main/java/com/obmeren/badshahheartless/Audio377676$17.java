package com.obmeren.badshahheartless;

final class Audio377676$17 implements DialogCallback {

    final Audio377676 val$activity;

    final AudioItem val$audioItem;

    Audio377676$17(Audio377676 activity, AudioItem audioItem) {
        super();

        val$activity = activity;
        val$audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {

        final Audio377676 activity = val$activity;

        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        Audio377676.stopRefreshAnimation(activity);
        val$activity.trackInfoTitle = val$audioItem.title;
        // A null result blanks artist, album and year instead of leaving values from a previously
        // shown track.
        if (trackInfo != null) {
            val$activity.trackInfoArtist = trackInfo.artist;
            val$activity.trackInfoAlbum = trackInfo.album;
            val$activity.trackInfoYear = trackInfo.year;
        }
        else {
            val$activity.trackInfoArtist = "";
            val$activity.trackInfoAlbum = "";
            val$activity.trackInfoYear = "";
        }
        val$activity.trackInfoShoutcast = "";
        val$activity.trackInfoDescription = val$audioItem.description;
        // Views are refreshed and the flag set before the dialog opens, so it shows the new
        // values.
        Audio377676.refreshTrackInfoViews(activity);
        val$activity.showingTrackInfo = true;
        Audio377676.startRefreshAnimation(activity);
        val$activity.showDialog(2);
    }
}
