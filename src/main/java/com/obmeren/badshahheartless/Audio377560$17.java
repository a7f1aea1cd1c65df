package com.obmeren.badshahheartless;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio377560$17 implements DialogCallback {

    final Audio377560 this$0;

    Audio377560$17(final Audio377560 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty. Title and
        // description always come from the item.
        if (trackInfo == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        // The request is cleared before the dialog is shown.
        this.this$0.clearTrackInfoRequest();
        this.this$0.showDialog(2);
        return;
    }

    final AudioItem item;
}
