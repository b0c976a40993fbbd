package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio292486 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio292486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti) {
		// The fields are filled before showDialog(2), so the dialog opens with current values.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// With a null ti, artist, album and year are empty. Title and description always come from
		// the item.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			// The year field takes ti.license.
			owner.trackInfoYear = ti.license;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.hideRefreshAction();
		owner.showDialog(2);
	}
}
