package com.jalrizo.bngjtdgjjdnme;

/**
 * Displays empty track info
 */
final class EmptyTrackInfoRunnable implements Runnable {
	
	private final Audio292526 audio;
	private final AudioItem item;
	
	EmptyTrackInfoRunnable(
		Audio292526 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run () {
        audio.removeDialog(3);
        audio.hideRefreshSpinner();
        audio.expandPlaylist();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        // Set before showDialog(2) runs.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
