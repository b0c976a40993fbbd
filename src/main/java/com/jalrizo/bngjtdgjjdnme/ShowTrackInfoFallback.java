/*
 * Ends a track-info lookup with only the item's own title and description: it dismisses dialog 3,
 * clears the pending task and item, fills the host's fields, then opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class ShowTrackInfoFallback implements Runnable {
	final Audio292429 host;
	final AudioItem item;

	ShowTrackInfoFallback(Audio292429 host, AudioItem item) {
		super();
		this.host = host;
		this.item = item;
	}

	@Override
	public final void run() {
		this.host.removeDialog(3);
		this.host.clearTrackInfoTask();
		// Show the song title and description, at
		// least.
		this.host.clearPendingItem();
		this.host.trackInfoTitle = this.item.title;
		// Blanking these host fields drops any values left from an earlier lookup.
		this.host.trackInfoArtist = "";
		this.host.trackInfoAlbum = "";
		this.host.trackInfoYear = "";
		this.host.trackInfoShoutcast = "";
		this.host.trackInfoDescription = this.item.description;
		this.host.resetTrackInfoScroll();
		this.host.showingTrackInfo = true;
		this.host.showDialog(2);
	}
}
