/*
 * Runnable that opens dialog 2 for an item without extra track details. It closes dialog 3 and
 * drops the owner's lookup task and pending item. It then fills the title and description from the
 * item and blanks artist, album, year and shoutcast.
 */
package com.obmeren.badshahheartless;

final class Audio377538PlainTrackInfo implements Runnable {
    final Audio377538 owner;
    final AudioItem item;

    Audio377538PlainTrackInfo(Audio377538 audio377538, AudioItem audioitem) {
        owner = audio377538;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // Unlike Audio377538TrackInfoCallback, this update runs before the fields are reset, so it sees the
        // previous values.
        owner.clearPendingTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
