package com.obmeren.badshahheartless;

final class Audio377550$17
implements TrackInfoCallback
{
    final  Audio377550 activity;
    final  AudioItem item;

    Audio377550$17( Audio377550 audio377550,  AudioItem audioitem)
    {
        activity = audio377550;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo)
    {
        Audio377550 audio377550 = activity;
        audio377550.removeDialog(3);
        Audio377550.access$5300(audio377550);
        audio377550.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            audio377550.infoArtist = trackinfo.artist;
            audio377550.infoAlbum = trackinfo.album;
            audio377550.infoYear = trackinfo.year;
        }else
        {
            audio377550.infoArtist = "";
            audio377550.infoAlbum = "";
            audio377550.infoYear = "";
        }
        // The comment is always cleared, even when track info was found.
        audio377550.infoComment = "";
        audio377550.infoFilename = item.filename;
        Audio377550.access$5100(audio377550);
        // All info fields are set before showDialog(2).
        audio377550.infoLoaded = true;
        Audio377550.access$5500(audio377550);
        audio377550.showDialog(2);
    }
}
