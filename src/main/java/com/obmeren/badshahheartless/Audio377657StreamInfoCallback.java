package com.obmeren.badshahheartless;

/**
 * Forwards a fetch result for the captured audio item to Audio377657.showTrackInfo.
 */
final class Audio377657StreamInfoCallback implements DownloadInfoTask.LoadCallback
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audio377657.showTrackInfo(owner, audioItem, loadresult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only response codes -3 and -1 store the text in lastBad7Html; other codes leave the previous
        // value.
        if (i == -3 || i == -1)
        {
            owner.lastBad7Html = s;
        }
    }

    final Audio377657 owner;
    final AudioItem audioItem;

    Audio377657StreamInfoCallback(Audio377657 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }
}
