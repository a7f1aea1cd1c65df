/*
 * Forwards a completed load for one item to the owner's showTrackInfo. For codes -3 and -1 the
 * response string is also kept in lastHtml; other codes are ignored.
 */
package com.obmeren.badshahheartless;

final class Audio377580StreamInfoCallback implements DownloadInfoTask.LoadCallback {
	final Audio377580 owner;
	final AudioItem item;

	Audio377580StreamInfoCallback(Audio377580 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		}
	}
}
