package com.obmeren.badshahheartless;

final class Audio377602PlainTrackInfo implements Runnable {
    final Audio377602 owner;
    final AudioItem audioItem;

    Audio377602PlainTrackInfo(Audio377602 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same as the callback without track info: only the title and description come from the
        // item. Here clearPendingTrackInfoItem runs before the fields are set.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackInfoItem();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
