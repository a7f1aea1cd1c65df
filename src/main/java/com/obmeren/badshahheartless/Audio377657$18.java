package com.obmeren.badshahheartless;

final class Audio377657$18 implements Runnable
{

    /**
     * Same as the track-info callback but with no fetched data: only title and description come
     * from the item, and the other fields are cleared before dialog 2 is shown.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio377657.access$5300(this$0);
        Audio377657.access$5500(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio377657.access$5100(this$0);
        this$0.isShowingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio377657 this$0;
    final AudioItem val$audioItem;

    Audio377657$18(Audio377657 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }
}
