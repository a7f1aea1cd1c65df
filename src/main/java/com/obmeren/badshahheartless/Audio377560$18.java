package com.obmeren.badshahheartless;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are left empty, as
 * with a null lookup result.
 */
final class Audio377560$18 implements Runnable {

    final Audio377560 this$0;

    Audio377560$18(final Audio377560 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        // Here the request is cleared before the fields are filled.
        this.this$0.clearTrackInfoRequest();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }

    final AudioItem item;
}
