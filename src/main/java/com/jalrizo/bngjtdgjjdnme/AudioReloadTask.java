package com.jalrizo.bngjtdgjjdnme;

/**
 * Shows the track-info dialog for one item with no fetched metadata. Only the title and
 * description are filled in.
 */
final class AudioReloadTask implements Runnable {
	
	final private Audio292437 owner;
	final private AudioItem item;
	
	AudioReloadTask(final Audio292437 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove the task dialog
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		// prepare to display the track info dialog
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog's scroll is reset after the fields are cleared.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
