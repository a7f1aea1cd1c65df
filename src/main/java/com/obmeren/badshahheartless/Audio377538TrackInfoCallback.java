/*
 * Takes the result of a track info lookup for one item and shows it in dialog 2, after closing
 * dialog 3 and clearing the owner's lookup task and pending item.
 */
package com.obmeren.badshahheartless;

final class Audio377538TrackInfoCallback implements DialogCallback {
    final Audio377538 owner;
    final AudioItem item;

    Audio377538TrackInfoCallback(Audio377538 audio377538, AudioItem audioitem) {
        owner = audio377538;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier lookup never
        // carry into this dialog.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
    }
}
