package com.jalrizo.bngjtdgjjdnme;

/**
 * Called when track info has been found
 * 
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio292531 activity;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio292531 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see com.jalrizo.bngjtdgjjdnme.TrackInfoCallback#onTrackInfo(com.jalrizo.bngjtdgjjdnme.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// clearTrackInfo runs before the fields are set, so nothing from the previous track
		// remains when dialog 2 shows.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null info leaves artist, album and year as empty strings, never null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearState();
		activity.showingTrackInfo = true;
		activity.clearPopupWindows();
		activity.showDialog(2);					
	}
}
