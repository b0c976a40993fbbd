package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoFallback implements Runnable {
	final Audio292422 audio;
	final AudioItem item;

	TrackInfoFallback(Audio292422 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.removeTrackInfoViewsCallback();
		this.audio.installTrackInfoViewsCallback();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.clearTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
