/*
 * Runnable that shows dialog 2 with only the item's title and description, after closing dialog 3
 * and clearing the owner's lookup task and pending item. Artist, album, year and shoutcast are
 * emptied.
 */
package com.obmeren.badshahheartless;

final class Audio377571PlainTrackInfo implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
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

	Audio377571PlainTrackInfo(Audio377571 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	final Audio377571 owner;
	
	final AudioItem item;	
}
