package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377602$19 implements Runnable {
    final Audio377602 this$0;

    Audio377602$19(Audio377602 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
