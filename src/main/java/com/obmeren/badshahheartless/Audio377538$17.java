package com.obmeren.badshahheartless;

final class Audio377538$17 implements DialogCallback {
    final Audio377538 this$0;
    final AudioItem val$item;

    Audio377538$17(Audio377538 audio377538, AudioItem audioitem) {
        this$0 = audio377538;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.stopLoading();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year empty. Title and
        // description always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialogCursor();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDialog();
        this$0.showDialog(2);
    }
}
