/*
 * Applies a finished track info lookup for one audio item to the activity. Title and description
 * come from the item; artist, album and year come from the info, or are empty when it is null. It
 * then shows dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292431_TrackInfoCallback implements TrackInfoCallback {

	final Audio292431 audio;
	final AudioItem item;

	Audio292431_TrackInfoCallback(Audio292431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Emptied on every call, whatever info holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(2);
	}
}
