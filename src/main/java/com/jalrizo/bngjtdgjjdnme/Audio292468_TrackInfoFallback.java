/*
 * Opens dialog 2 for an AudioItem that has no fetched metadata, after removing dialog 3 and
 * clearing the task and pending item.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292468_TrackInfoFallback implements Runnable {

	final Audio292468 owner;
	final AudioItem item;
	
	Audio292468_TrackInfoFallback(Audio292468 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: track info progress, dialog 2: track details
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are emptied so values from an earlier track do not
		// remain; title and description come from the item.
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
