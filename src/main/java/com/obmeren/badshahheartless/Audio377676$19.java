package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377676$19 implements Runnable {

    final Audio377676 val$activity;

    Audio377676$19(Audio377676 activity) {

        super();

        val$activity = activity;
    }

    @Override
    public void run() {

        // Closes dialog 3 and tells the user track info could not be retrieved.
        val$activity.removeDialog(3);
        Toast.makeText(val$activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
