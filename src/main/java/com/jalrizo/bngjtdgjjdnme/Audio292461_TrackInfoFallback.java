package com.jalrizo.bngjtdgjjdnme;

final class Audio292461_TrackInfoFallback implements Runnable {
	final Audio292461 this$0;
	final AudioItem val$item;

	Audio292461_TrackInfoFallback(Audio292461 audio292461, AudioItem audioitem) {
		this$0 = audio292461;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same as the track info path without info: only the title and description are filled in.
		this$0.removeDialog(3);
		Audio292461.access$5100(this$0);
		Audio292461.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio292461.access$4900(this$0);
		// The flag is set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
