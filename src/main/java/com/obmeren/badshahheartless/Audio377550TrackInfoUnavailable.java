/*
 * Dismisses dialog 3, then shows a long toast, with the activity as Context, saying track info is
 * unavailable; no fields change.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377550TrackInfoUnavailable
implements Runnable
{
    final  Audio377550 activity;

    Audio377550TrackInfoUnavailable( Audio377550 audio377550)
    {
        activity = audio377550;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
