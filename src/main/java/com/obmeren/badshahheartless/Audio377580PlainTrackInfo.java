package com.obmeren.badshahheartless;

final class Audio377580PlainTrackInfo implements Runnable {
	final Audio377580 owner;
	final AudioItem item;

	Audio377580PlainTrackInfo(Audio377580 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This is the path for when there is no track info: only the item's title and description
		// are filled in.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// No item is left pending; the fields are set and the dialog opens scrolled to the top.
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
