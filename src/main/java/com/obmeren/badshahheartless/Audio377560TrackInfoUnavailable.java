/*
 * Runnable for a failed lookup: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the track info fields untouched.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377560TrackInfoUnavailable implements Runnable {

    final Audio377560 owner;

    Audio377560TrackInfoUnavailable(final Audio377560 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
