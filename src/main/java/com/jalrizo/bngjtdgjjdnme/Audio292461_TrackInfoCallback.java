/*
 * Receives the TrackInfo for one AudioItem, copies title, artist, album, year and description into
 * Audio292461's fields, and swaps dialog 3 for dialog 2. The shoutcast text is always cleared.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292461_TrackInfoCallback implements TrackInfoCallback {
	final Audio292461 audio;
	final AudioItem item;

	Audio292461_TrackInfoCallback(Audio292461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		audio.removeDialog(3);
		Audio292461.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of keeping the previous track's
		// values.
		if (pTrackInfo != null) {
			audio.trackInfoArtist = pTrackInfo.artist;
			audio.trackInfoAlbum = pTrackInfo.album;
			audio.trackInfoYear = pTrackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio292461.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio292461.clearPendingItem(audio);
		audio.showDialog(2);
	}
}
