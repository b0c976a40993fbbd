package com.jalrizo.bngjtdgjjdnme;

final class Audio292524_TrackInfoCallback implements TrackInfoCallback {
	final Audio292524 owner;
	final AudioItem item;
	
	Audio292524_TrackInfoCallback(Audio292524 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The description always comes from the item, even when track info was loaded.
		final String description = item.description;
		owner.removeDialog(3);
		// The finished task is cleared before the fields below are set.
		owner.clearTrackInfoTask();
		owner.trackInfoTitle       = item.title;
		// Null info leaves artist, album and year blank rather than null.
		if (info == null) {
			owner.trackInfoArtist      = "";
			owner.trackInfoAlbum       = "";
			owner.trackInfoYear        = "";
		} else {
			owner.trackInfoArtist      = info.artist;
			owner.trackInfoAlbum       = info.album;
			owner.trackInfoYear        = info.year;
		}
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = description;
		// The scroll is reset only after every field is set, and the pending item is cleared before
		// the dialog is shown.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
