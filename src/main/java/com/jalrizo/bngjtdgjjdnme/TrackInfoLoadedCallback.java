package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio292422 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio292422 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	/**
	 * Replaces dialog 3 with dialog 2. Title and description always come from the item; a null
	 * trackInfo leaves artist, album and year empty. The task is cleared before the fields change
	 * and the pending item after.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.clearPendingItem();
		this.audio.showDialog(2);
	}
}
