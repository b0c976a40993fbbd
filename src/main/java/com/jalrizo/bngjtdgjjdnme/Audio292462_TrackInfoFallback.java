/*
 * Shows dialog 2 for one AudioItem with only its title and description, with artist, album, year
 * and shoutcast blank. Dialog 3, infoTask and the pending item are cleared first.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292462_TrackInfoFallback implements Runnable {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462_TrackInfoFallback(Audio292462 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.clearPendingItem();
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
