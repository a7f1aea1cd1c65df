package com.obmeren.badshahheartless;

final class Audio377538$18 implements Runnable {
    final Audio377538 this$0;
    final AudioItem val$item;

    Audio377538$18(Audio377538 audio377538, AudioItem audioitem) {
        this$0 = audio377538;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopLoading();
        // Unlike Audio377538$17, this update runs before the fields are reset, so it sees the
        // previous values.
        this$0.updateTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        // Only title and description come from the item, and every other track field is empty.
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialogCursor();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
