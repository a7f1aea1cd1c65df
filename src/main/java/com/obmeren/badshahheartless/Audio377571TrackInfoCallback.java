/*
 * Turns a track info lookup result for one item into the fields shown in dialog 2. Title and
 * description come from the item, while artist, album and year come from the result.
 */
package com.obmeren.badshahheartless;

final class Audio377571TrackInfoCallback implements DialogCallback {

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed and the lookup dropped before dialog 2 is shown with the track
		// details.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so an earlier lookup's values are not
		// shown.
		if (info != null)  {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}

	Audio377571TrackInfoCallback(Audio377571 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	final Audio377571 owner;
	
	final AudioItem item;
}
