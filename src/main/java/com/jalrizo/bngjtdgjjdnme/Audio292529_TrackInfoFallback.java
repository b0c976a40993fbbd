/*
 * Shows dialog 2 with only the item's own title and description. Artist, album, year and shoutcast
 * are blank, and the scroll is reset.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292529_TrackInfoFallback implements Runnable {
	final Audio292529 activity;
	final AudioItem item;

	Audio292529_TrackInfoFallback(Audio292529 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Here the pending item is cleared before the fields are filled, unlike in the activity's
		// track-info callback.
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
