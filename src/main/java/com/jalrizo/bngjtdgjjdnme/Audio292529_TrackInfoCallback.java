/*
 * Fills the activity's track-info fields from one item and its lookup result, then shows dialog 2.
 * Dialog 3 and the task are cleared first, and shoutcast is always blank.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292529_TrackInfoCallback implements TrackInfoCallback {
	final Audio292529 activity;
	final AudioItem item;

	Audio292529_TrackInfoCallback(Audio292529 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings rather than keeping
		// older values.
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
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The pending item is cleared only after all fields are set.
		activity.clearPendingItem();
		activity.showDialog(2);
	}
}
