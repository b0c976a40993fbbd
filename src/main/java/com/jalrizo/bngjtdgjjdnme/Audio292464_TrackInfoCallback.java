package com.jalrizo.bngjtdgjjdnme;

final class Audio292464_TrackInfoCallback implements TrackInfoCallback {
	final Audio292464 activity;
	final AudioItem item;

	Audio292464_TrackInfoCallback(final Audio292464 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The data is copied before resetTrackInfoScroll and showDialog(2). When trackInfo is null
		// the fields become empty, so values from an earlier track are not shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingItem();
		activity.showDialog(2);
	}
}
