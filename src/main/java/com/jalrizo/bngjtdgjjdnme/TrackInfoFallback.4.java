package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoFallback implements Runnable {
	final private Audio292530 owner;
	final private AudioItem item;

	TrackInfoFallback(Audio292530 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
