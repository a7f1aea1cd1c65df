/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got. No
 * track-info field changes.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377657TrackInfoUnavailable implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio377657 owner;

    Audio377657TrackInfoUnavailable(Audio377657 audio)
    {
        owner = audio;
    }
}
