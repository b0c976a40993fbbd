package com.jalrizo.bngjtdgjjdnme;

final class Audio292524_TrackInfoFallback implements Runnable {
	final Audio292524 owner;
	final AudioItem item;
	
	Audio292524_TrackInfoFallback(Audio292524 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// The pending item is cleared before the fields are filled here. Only the item's title and
		// description are shown.
		owner.clearPendingItem();
		owner.trackInfoTitle       = item.title;
		owner.trackInfoArtist      = "";
		owner.trackInfoAlbum       = "";
		owner.trackInfoYear        = "";
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
