package com.obmeren.badshahheartless;

/**
 * Callback that shows the track info dialog with the received track info.
 * The track info can be null if no track information could be extracted.
 */
final class Audio377591TrackInfoCallback
    implements DialogCallback
{

    final Audio377591 owner;
    final AudioItem item;

    Audio377591TrackInfoCallback(Audio377591 audio377591, AudioItem audiitem)
    {
        owner = audio377591;
        item = audiitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio377591.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year empty. Dialog 3 is
        // removed before dialog 2 is shown.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio377591.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio377591.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }

}
