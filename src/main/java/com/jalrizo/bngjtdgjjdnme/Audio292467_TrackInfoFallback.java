package com.jalrizo.bngjtdgjjdnme;

final class Audio292467_TrackInfoFallback implements Runnable {
	final Audio292467 audio;
	final AudioItem item;
	
	Audio292467_TrackInfoFallback(Audio292467 a_audio, AudioItem item) {
		audio = a_audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a TrackInfoCallback given null info, except that access$5300 runs before
		// the track fields are set.
		audio.removeDialog(3);
		Audio292467.access$5100(audio);
		Audio292467.access$5300(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackFile = item.uri;
		Audio292467.access$4900(audio);
		audio.trackRequested = true;
		audio.showDialog(2);
	}
}
