/*
 * Closes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377591TrackInfoUnavailable
    implements Runnable
{

    final Audio377591 owner;

    Audio377591TrackInfoUnavailable(Audio377591 audio377591)
    {
        owner = audio377591;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
