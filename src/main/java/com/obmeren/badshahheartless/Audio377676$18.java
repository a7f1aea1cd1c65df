package com.obmeren.badshahheartless;

final class Audio377676$18 implements Runnable {

    final Audio377676 val$activity;
    final AudioItem val$audioItem;

    Audio377676$18(Audio377676 activity, AudioItem audioItem) {
        super();

        val$activity = activity;
        val$audioItem = audioItem;
    }

    @Override
    public void run() {

        final Audio377676 activity = val$activity;

        activity.removeDialog(3);
        // The running lookup and the pending item are cleared before the fields are filled.
        Audio377676.stopRefreshAnimation(activity);
        Audio377676.startRefreshAnimation(activity);
        // Shows only the item's own title and description, with other fields blank, like a null
        // track-info result.
        val$activity.trackInfoTitle = val$audioItem.title;
        val$activity.trackInfoArtist = "";
        val$activity.trackInfoAlbum = "";
        val$activity.trackInfoYear = "";
        val$activity.trackInfoShoutcast = "";
        val$activity.trackInfoDescription = val$audioItem.description;
        Audio377676.refreshTrackInfoViews(activity);
        val$activity.showingTrackInfo = true;
        val$activity.showDialog(2);
    }
}
