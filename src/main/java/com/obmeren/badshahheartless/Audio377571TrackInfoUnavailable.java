package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377571TrackInfoUnavailable implements Runnable {
	@Override
	public final void run() {
		// Only closes dialog 3 and shows a message. No track details are set and the lookup state
		// is not touched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio377571TrackInfoUnavailable(Audio377571 audio) {
		owner = audio;
	}

	final Audio377571 owner;
}
