/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving every track info field unchanged.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377538TrackInfoUnavailable implements Runnable {
    final Audio377538 owner;

    Audio377538TrackInfoUnavailable(Audio377538 audio377538) {
        owner = audio377538;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
