/*
 * Receives the looked-up info for one item and fills the owner's info fields from it, with title
 * and description taken from the item, before swapping dialog 3 for dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

	final Audio292523 owner;
	final AudioItem item;
	
	TrackInfoCallbackHandler(Audio292523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.infoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
	
}
