package com.jalrizo.bngjtdgjjdnme;

final class Audio292467_TrackInfoFallback implements Runnable {
	final Audio292467 audio;
	final AudioItem item;
	
	Audio292467_TrackInfoFallback(Audio292467 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a TrackInfoCallback given null info, except that clearPendingItem runs
		// before the track fields are set.
		audio.removeDialog(3);
		Audio292467.clearTrackInfoTask(audio);
		Audio292467.clearPendingItem(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackFile = item.uri;
		Audio292467.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
