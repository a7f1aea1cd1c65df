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
        Audio377550 audio377550 = activity;
        audio377550.removeDialog(3);
        Audio377550.clearTrackInfoTask(audio377550);
        audio377550.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            audio377550.trackInfoArtist = trackinfo.artist;
            audio377550.trackInfoAlbum = trackinfo.album;
            audio377550.trackInfoYear = trackinfo.year;
        }else
        {
            audio377550.trackInfoArtist = "";
            audio377550.trackInfoAlbum = "";
            audio377550.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, even when track info was found.
        audio377550.trackInfoShoutcast = "";
        audio377550.trackInfoDescription = item.description;
        Audio377550.resetTrackInfoScroll(audio377550);
        // All info fields are set before showDialog(2).
        audio377550.showingTrackInfo = true;
        Audio377550.clearPendingTrackInfoItem(audio377550);
        audio377550.showDialog(2);
    }
}
