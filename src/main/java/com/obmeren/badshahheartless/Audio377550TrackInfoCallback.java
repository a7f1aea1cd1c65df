/*
 * Shows dialog 2 with details from a track info lookup for one item. Audio377550's static helpers
 * drop the lookup task, reset scrolling and clear the pending item, while the info fields are
 * written directly on the activity.
 */
package com.obmeren.badshahheartless;

final class Audio377550TrackInfoCallback
implements DialogCallback
{
    final  Audio377550 activity;
    final  AudioItem item;

    Audio377550TrackInfoCallback( Audio377550 audio377550,  AudioItem audioitem)
    {
        activity = audio377550;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio377550.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings, so nothing from a
        // previous lookup remains.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        }else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, even when track info was found.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio377550.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio377550.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
