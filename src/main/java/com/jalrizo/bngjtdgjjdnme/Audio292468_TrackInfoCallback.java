/*
 * Takes the result of a track-info lookup for one item and fills the owner's track fields: title
 * and description come from the item, and artist, album and year come from the lookup. It then
 * clears the task and pending item and shows dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292468_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio292468 owner;
	final AudioItem item;
	
	Audio292468_TrackInfoCallback(Audio292468 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: track info progress, dialog 2: track details
		owner.removeDialog(3);
		owner.clearTrackInfoTask();

		owner.trackInfoTitle = item.title;
		// A null trackInfo is accepted, and artist, album and year are then set to empty strings.
		if(trackInfo != null) {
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
		owner.showDialog(2);
	}
}
