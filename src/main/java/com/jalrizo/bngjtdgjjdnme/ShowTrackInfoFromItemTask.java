/*
 * A Runnable that closes dialog 3, ends the pending lookup and opens dialog 2 with track info
 * built only from the item's title and description, leaving artist, album, year and shoutcast
 * empty.
 */
package com.jalrizo.bngjtdgjjdnme;

final class ShowTrackInfoFromItemTask implements Runnable {
	final Audio292486 owner;
	final AudioItem item;
	ShowTrackInfoFromItemTask(final Audio292486 owner, final AudioItem item) { 
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.pendingTrack = null;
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
