/*
 * Copies one AudioItem's TrackInfo into Audio292462's track info fields, using blanks for a null
 * result, and then replaces dialog 3 with dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292462_TrackInfoCallback implements TrackInfoCallback {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462_TrackInfoCallback(Audio292462 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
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
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		// showDialog(2) comes last, so the dialog is shown only once every field holds the new
		// track.
		owner.showDialog(2);
	}
}
