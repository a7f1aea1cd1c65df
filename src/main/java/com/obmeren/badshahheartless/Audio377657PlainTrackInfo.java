/*
 * Runnable that shows a track's info without tags. It closes dialog 3, drops the running lookup
 * and the pending item, and takes only the title and description from the item. It then blanks the
 * other fields, resets scrolling and opens dialog 2.
 */
package com.obmeren.badshahheartless;

final class Audio377657PlainTrackInfo implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio377657.clearTrackInfoTask(owner);
        Audio377657.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio377657.resetTrackInfoScroll(owner);
        owner.isShowingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio377657 owner;
    final AudioItem audioItem;

    Audio377657PlainTrackInfo(Audio377657 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }
}
