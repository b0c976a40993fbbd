/*
 * Shows dialog 2 for one AudioItem with only its title and description when there is no lookup
 * result. Dialog 3, the task and the pending item are cleared first.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292461_TrackInfoFallback implements Runnable {
	final Audio292461 audio;
	final AudioItem item;

	Audio292461_TrackInfoFallback(Audio292461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio292461.clearTrackInfoTask(audio);
		Audio292461.clearPendingItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio292461.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
