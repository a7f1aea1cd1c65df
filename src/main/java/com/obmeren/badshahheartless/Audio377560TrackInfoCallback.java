/*
 * Receives a track info lookup result for one item and shows it in dialog 2. It first closes
 * dialog 3 and drops the owner's lookup task, then fills every info field and clears the pending
 * item.
 */
package com.obmeren.badshahheartless;

final class Audio377560TrackInfoCallback implements DialogCallback {

    final Audio377560 owner;

    Audio377560TrackInfoCallback(final Audio377560 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null result yields empty artist, album and year rather than keeping values from an
        // earlier item.
        if (trackInfo == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        } else {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.clearPendingTrackInfoItem();
        this.owner.showDialog(2);
        return;
    }

    final AudioItem item;
}
