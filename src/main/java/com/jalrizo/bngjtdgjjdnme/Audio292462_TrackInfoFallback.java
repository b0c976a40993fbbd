package com.jalrizo.bngjtdgjjdnme;

final class Audio292462_TrackInfoFallback implements Runnable {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462_TrackInfoFallback(Audio292462 audio292462, AudioItem audioItem) {
		
		owner = audio292462;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same dialog contents as a null TrackInfo result, except that the labels are reset before
		// the views are updated rather than after.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.resetTrackLabels();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
