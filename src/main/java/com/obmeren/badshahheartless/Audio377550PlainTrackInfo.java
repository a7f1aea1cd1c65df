/*
 * Fills the activity's track info fields from the item alone, with artist, album, year and
 * shoutcast empty, then swaps dialog 3 for dialog 2.
 */
package com.obmeren.badshahheartless;

final class Audio377550PlainTrackInfo
implements Runnable
{
    final  Audio377550 activity;
    final  AudioItem item;

    Audio377550PlainTrackInfo( Audio377550 audio377550,  AudioItem audioitem)
    {
        activity = audio377550;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The task and the pending item are both cleared, through static helpers given the
        // activity, before any field is written.
        Audio377550.clearTrackInfoTask(activity);
        Audio377550.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio377550.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Dialog 2 opens with showingTrackInfo already true.
        activity.showDialog(2);
    }
}
