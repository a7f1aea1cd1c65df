package com.obmeren.badshahheartless;

final class Audio377657$17 implements DialogCallback
{

    /**
     * Fills the track-info fields before showDialog(2), so the dialog reads values for this item.
     * With no track info, artist, album and year are cleared rather than left over from an earlier
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio377657.access$5300(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio377657.access$5100(this$0);
        this$0.isShowingTrackInfo = true;
        Audio377657.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio377657 this$0;
    final AudioItem val$audioItem;

    Audio377657$17(Audio377657 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }
}
