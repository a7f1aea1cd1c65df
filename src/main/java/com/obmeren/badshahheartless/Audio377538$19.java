package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377538$19 implements Runnable {
    final Audio377538 this$0;

    Audio377538$19(Audio377538 audio377538) {
        this$0 = audio377538;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
