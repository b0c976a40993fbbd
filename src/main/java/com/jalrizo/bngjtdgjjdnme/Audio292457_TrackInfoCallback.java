/*
 * Fills the owner's track fields from a TrackInfo result, title and description from the item and
 * artist, album and year from the result. It then clears the task and pending item and opens
 * dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292457_TrackInfoCallback implements TrackInfoCallback {

	final Audio292457 owner;
	final AudioItem item;

	Audio292457_TrackInfoCallback(Audio292457 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// dialog 3: track info progress
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackTitle = item.title;
		// A null result empties the three tag fields.
		if (result != null) {
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		// dialog 2: track info
		owner.showDialog(2);
	}
}
