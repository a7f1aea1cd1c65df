/*
 * Fills the owner's track-info fields from the tags read for one item and swaps dialog 3 for
 * dialog 2. Title and description always come from the item, and the Shoutcast field is always
 * blank.
 */
package com.obmeren.badshahheartless;

final class Audio377657TrackInfoCallback implements DialogCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio377657.clearTrackInfoTask(owner);
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo (unreadable file) leaves artist, album and year as empty strings, never
        // null.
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
        owner.trackInfoDescription = audioItem.description;
        Audio377657.resetTrackInfoScroll(owner);
        owner.isShowingTrackInfo = true;
        // Unlike the plain runnable, the pending item is cleared only after the fields and flag
        // are set.
        Audio377657.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }

    final Audio377657 owner;
    final AudioItem audioItem;

    Audio377657TrackInfoCallback(Audio377657 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }
}
