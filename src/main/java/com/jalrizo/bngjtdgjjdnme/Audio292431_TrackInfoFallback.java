/*
 * Runnable that shows track info built from the AudioItem alone. It removes dialog 3, clears the
 * lookup task and the pending item, copies the title and description, blanks the other four fields
 * and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292431_TrackInfoFallback implements Runnable {

	final Audio292431 audio;
	final AudioItem item;

	Audio292431_TrackInfoFallback(Audio292431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
