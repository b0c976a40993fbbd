/*
 * Shows dialog 2 for the captured item with only its title and description. Dialog 3 is removed
 * first, and currentTask and the pending item are cleared. The other fields become empty strings.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292521_TrackInfoFallback implements Runnable {

	final Audio292521 audio;

	final AudioItem item;

	Audio292521_TrackInfoFallback (final Audio292521 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.currentTask = null;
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
