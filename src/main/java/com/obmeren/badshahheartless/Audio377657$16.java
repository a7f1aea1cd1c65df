package com.obmeren.badshahheartless;

/**
 * Forwards a fetch result for the captured audio item to Audio377657.access$3300.
 */
final class Audio377657$16 implements TrackInfoFetcher.ResultListener
{

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio377657.access$3300(this$0, val$audioItem, loadresult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only response codes -3 and -1 store the text in lastHtml; other codes leave the previous
        // value.
        if (i == -3 || i == -1)
        {
            this$0.lastHtml = s;
        }
    }

    final Audio377657 this$0;
    final AudioItem val$audioItem;

    Audio377657$16(Audio377657 audio, AudioItem item)
    {
        this$0 = audio;
        val$audioItem = item;
    }
}
