/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then removes dialog 3, clears the pending task and item, and shows dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class ShowTrackInfoTask implements Runnable {

	private final Audio292523 owner;
	private final AudioItem item;
	
	ShowTrackInfoTask(Audio292523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
