/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got. The
 * activity's track-info fields stay as they were.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377676TrackInfoUnavailable implements Runnable {

    final Audio377676 activity;

    Audio377676TrackInfoUnavailable(Audio377676 activity) {

        super();

        this.activity = activity;
    }

    @Override
    public void run() {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
