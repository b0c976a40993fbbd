package com.jalrizo.bngjtdgjjdnme;

final class Audio292461_TrackInfoCallback implements TrackInfoCallback {
	final Audio292461 this$0;
	final AudioItem val$item;

	Audio292461_TrackInfoCallback(Audio292461 audio292461, AudioItem audioitem) {
		this$0 = audio292461;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		Audio292461.access$5100(this$0);
		this$0.trackInfoTitle = val$item.title;
		// If track info is null, artist, album and year are left blank. Title and description
		// always come from the item.
		if (pTrackInfo != null) {
			this$0.trackInfoArtist = pTrackInfo.artist;
			this$0.trackInfoAlbum = pTrackInfo.album;
			this$0.trackInfoYear = pTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio292461.access$4900(this$0);
		this$0.showingTrackInfo = true;
		Audio292461.access$5300(this$0);
		this$0.showDialog(2);
	}
}
