/*
 * Runnable that opens dialog 2 for an item with only its title and description. It first closes
 * dialog 3 and clears the owner's lookup task and pending item, then empties artist, album, year
 * and shoutcast.
 */
package com.obmeren.badshahheartless;

final class Audio377560PlainTrackInfo implements Runnable {

    final Audio377560 owner;

    Audio377560PlainTrackInfo(final Audio377560 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }

    /**
     * Item whose title and description are read in run.
     */
    final AudioItem item;
}
