/*
 * Runnable that shows track info from the item alone. It removes dialog 3, clears the task and
 * pending item, copies title and description, empties the other track fields and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292457_TrackInfoFallback implements Runnable {

	final Audio292457 owner;
	final AudioItem item;

	Audio292457_TrackInfoFallback(Audio292457 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: track info progress
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// dialog 2: track info
		owner.showDialog(2);
	}
}
