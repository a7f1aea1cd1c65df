package com.obmeren.badshahheartless;

final class Audio377550$18
implements Runnable
{
    final  Audio377550 activity;
    final  AudioItem item;

    Audio377550$18( Audio377550 audio377550,  AudioItem audioitem)
    {
        activity = audio377550;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	Audio377550 audio377550 = activity;
        audio377550.removeDialog(3);
        Audio377550.access$5300(audio377550);
        Audio377550.access$5500(audio377550);
        audio377550.infoTitle = item.title;
        audio377550.infoArtist = "";
        audio377550.infoAlbum = "";
        audio377550.infoYear = "";
        audio377550.infoComment = "";
        audio377550.infoFilename = item.filename;
        Audio377550.access$5100(audio377550);
        audio377550.infoLoaded = true;
        // Dialog 2 opens with infoLoaded already true.
        audio377550.showDialog(2);
    }
}
