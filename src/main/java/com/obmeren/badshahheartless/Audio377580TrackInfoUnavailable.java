/*
 * Runnable for when no track info is available: closes dialog 3 and shows a long toast, with no
 * change to the info fields or lookup state.
 */
package com.obmeren.badshahheartless;

import android.widget.Toast;

final class Audio377580TrackInfoUnavailable implements Runnable {
	final Audio377580 owner;

	Audio377580TrackInfoUnavailable(Audio377580 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
