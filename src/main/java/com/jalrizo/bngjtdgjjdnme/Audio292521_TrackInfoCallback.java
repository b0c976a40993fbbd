/*
 * Turns one item's track-info lookup into dialog 2. It removes dialog 3 and drops currentTask.
 * Title and description come from the item, and artist, album and year from the lookup.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292521_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio292521 audio;
	
	final AudioItem item;

	Audio292521_TrackInfoCallback (final Audio292521 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo info) {
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		// The fields are all assigned before resetTrackInfoScroll and showDialog(2).
		audio.showDialog(2);
	}
}
