/*
 * Hands a finished load for one item to the owner's showTrackInfo, and records the response string
 * in lastMetadataUrl only for codes -3 and -1.
 */
package com.obmeren.badshahheartless;

final class Audio377571StreamInfoCallback implements DownloadInfoTask.LoadCallback {

	@Override
	public final void onResponse(String finalValue, int what) {
		switch (what) {
		case -3:
			// fall through
		case -1:
			owner.lastMetadataUrl = finalValue;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	Audio377571StreamInfoCallback(Audio377571 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	final Audio377571 owner;
	
	final AudioItem item;
}
