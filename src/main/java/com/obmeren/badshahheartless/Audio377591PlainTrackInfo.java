/*
 * Runnable that closes dialog 3, then uses Audio377591's static helpers to drop the lookup task
 * and pending item. It fills the info fields and opens dialog 2, with artist, album, year and
 * shoutcast set to empty strings.
 */
package com.obmeren.badshahheartless;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio377591PlainTrackInfo
    implements Runnable
{

    final Audio377591 owner;
    final AudioItem item;

    Audio377591PlainTrackInfo(Audio377591 audio377591, AudioItem audiitem)
    {
        owner = audio377591;
        item = audiitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio377591.clearTrackInfoTask(owner);
        Audio377591.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio377591.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
