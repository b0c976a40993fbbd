package com.jalrizo.bngjtdgjjdnme;

final class Audio292462_TrackInfoCallback implements TrackInfoCallback {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462_TrackInfoCallback(Audio292462 audio292462, AudioItem audioItem) {
		
		owner = audio292462;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		TrackInfo info = trackInfo;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked instead of
		// left over from the previous track.
		if (info != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, because this path never supplies a Shoutcast value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.resetTrackLabels();
		owner.showDialog(2);
	}
}
