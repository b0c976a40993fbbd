package com.jalrizo.bngjtdgjjdnme;

final class Audio292464_TrackInfoFallback implements Runnable {
	final Audio292464 activity;
	final AudioItem item;

	Audio292464_TrackInfoFallback(final Audio292464 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only title and description, blanking the other fields. Here
		// clearPendingItem runs before they are set.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
