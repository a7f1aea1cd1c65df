package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377657$19 implements Runnable
{

    /**
     * Closes dialog 3 and shows a long toast in its place.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio377657 this$0;

    Audio377657$19(Audio377657 audio)
    {
        this$0 = audio;
    }
}
