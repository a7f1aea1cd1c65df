/*
 * Shows dialog 2 with details from a track info lookup for one item, after closing dialog 3 and
 * clearing the owner's lookup task. Title and description always come from the item.
 */
package com.obmeren.badshahheartless;

final class Audio377580TrackInfoCallback implements DialogCallback {
	final Audio377580 owner;
	final AudioItem item;

	Audio377580TrackInfoCallback(Audio377580 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result empties artist, album and year, so stale values from a previous lookup do
		// not remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top, and no item is left pending.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
}
