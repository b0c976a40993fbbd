/*
 * Fills the Audio292467 track fields from a TrackInfo and the captured AudioItem, then opens
 * dialog 2 after removing dialog 3 and clearing the task.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292467_TrackInfoCallback implements TrackInfoCallback {
	final Audio292467 audio;
	final AudioItem item;
	
	Audio292467_TrackInfoCallback(Audio292467 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio292467.clearTrackInfoTask(audio);
		audio.trackTitle = item.title;
		// A null info is allowed; artist, album and year then become empty strings.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// trackShoutcast is emptied on every call, so no text from an earlier lookup stays in it;
		// trackFile comes from the item's uri.
		audio.trackShoutcast = "";
		audio.trackFile = item.uri;
		Audio292467.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio292467.clearPendingItem(audio);
		audio.showDialog(2);
	}
}
