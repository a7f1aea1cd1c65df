/*
 * Closes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377602TrackInfoUnavailable implements Runnable {
    final Audio377602 owner;

    Audio377602TrackInfoUnavailable(Audio377602 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
