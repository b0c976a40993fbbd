package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final private Audio292530 owner;
	final private AudioItem item;

	TrackInfoLoadedCallback(Audio292530 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist      = trackInfo.artist;
			owner.trackInfoAlbum       = trackInfo.album;
			owner.trackInfoYear        = trackInfo.year;
			owner.trackInfoShoutcast   = "";
			owner.trackInfoDescription = item.description;
		} else {
			owner.trackInfoArtist      = "";
			owner.trackInfoAlbum       = "";
			owner.trackInfoYear        = "";
			owner.trackInfoShoutcast   = "";
			owner.trackInfoDescription = item.description;
		}
		// All fields are set before they are applied and dialog 2 is shown.
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
