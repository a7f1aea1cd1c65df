/*
 * Fills the owner's track-info fields when tags for one item arrive, then replaces dialog 3 with
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * the tags. The Shoutcast field is always blank.
 */
package com.obmeren.badshahheartless;

final class Audio377602TrackInfoCallback implements DialogCallback {
    final Audio377602 owner;
    final AudioItem audioItem;

    Audio377602TrackInfoCallback(Audio377602 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo means the file could not be read, so the three tag fields become empty
        // strings rather than null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog opens.
        this.owner.clearPendingTrackInfoItem();
        this.owner.showDialog(2);
    }
}
