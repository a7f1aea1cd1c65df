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
    	Audio377550 audio377550 = activity;
        audio377550.removeDialog(3);
        Audio377550.clearTrackInfoTask(audio377550);
        Audio377550.clearPendingTrackInfoItem(audio377550);
        audio377550.trackInfoTitle = item.title;
        audio377550.trackInfoArtist = "";
        audio377550.trackInfoAlbum = "";
        audio377550.trackInfoYear = "";
        audio377550.trackInfoShoutcast = "";
        audio377550.trackInfoDescription = item.description;
        Audio377550.resetTrackInfoScroll(audio377550);
        audio377550.showingTrackInfo = true;
        // Dialog 2 opens with showingTrackInfo already true.
        audio377550.showDialog(2);
    }
}
