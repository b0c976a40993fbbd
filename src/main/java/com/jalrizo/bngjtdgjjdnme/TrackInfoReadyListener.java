package com.jalrizo.bngjtdgjjdnme;

/**
 * Callback that fills in the track information for loadItem from the
 * received {@link TrackInfo} (blank fields if there is none) and shows
 * the track information dialog.
 */
final class TrackInfoReadyListener implements TrackInfoCallback {
	final Audio292490 owner;
	final AudioItem loadItem;
	TrackInfoReadyListener(Audio292490 owner, AudioItem loadItem) { this.owner = owner; this.loadItem = loadItem; }
	/** Called when a {@link TrackInfo} object has been received */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog (3) is removed before the track information dialog (2) is filled in
		// and shown.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = loadItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = loadItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
