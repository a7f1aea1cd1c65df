/*
 * Runnable that shows a track's info when no tags are used. Title and description come from the
 * item, artist, album, year and Shoutcast are set to empty strings, and dialog 3 gives way to
 * dialog 2.
 */
package com.obmeren.badshahheartless;

final class Audio377676PlainTrackInfo implements Runnable {

    final Audio377676 activity;
    final AudioItem audioItem;

    Audio377676PlainTrackInfo(Audio377676 activity, AudioItem audioItem) {
        super();

        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {

        activity.removeDialog(3);
        // The running lookup and the pending item are cleared before the fields are filled.
        Audio377676.clearTrackInfoTask(activity);
        Audio377676.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio377676.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // showingTrackInfo is already true when showDialog(2) is called.
        activity.showDialog(2);
    }
}
