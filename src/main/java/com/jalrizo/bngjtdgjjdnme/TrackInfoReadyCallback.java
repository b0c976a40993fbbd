/*
 * Fills the track-info fields of an Audio292526 when track info arrives, clears its pending
 * lookup, and replaces dialog 3 with dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

/**
 * Displays track info in audio view
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	private final Audio292526 audio;
	private final AudioItem item;
	
	TrackInfoReadyCallback(
		Audio292526 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo ( final TrackInfo trackInfo ) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		
        // Without track info the artist, album and year become empty strings, while the title and
        // description still come from the item.
        if( trackInfo != null ) {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Starts the shown info scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
	}
}
