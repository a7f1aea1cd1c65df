/*
 * Forwards a finished load for one item to Audio377550.showTrackInfo. For codes -3 and -1 it also
 * records the response string in lastMetadataHtml.
 */
package com.obmeren.badshahheartless;

final class Audio377550StreamInfoCallback
implements DownloadInfoTask.LoadCallback
{
    final  Audio377550 activity;
    final  AudioItem item;

    Audio377550StreamInfoCallback( Audio377550 audio377550 ,  AudioItem audioitem)
    {
        activity = audio377550;
        item = audioitem;
    }

    @Override
    public final void onLoaded( LoadResult loadresult)
    {
        Audio377550.showTrackInfo(activity, item, loadresult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
       // Codes other than -3 and -1 fall to default and leave lastMetadataHtml unchanged.
       switch(i)
        {
       default:
        	break;
       case -3:
        case -1:
            activity.lastMetadataHtml = s;
            break;
        }
    }
}
