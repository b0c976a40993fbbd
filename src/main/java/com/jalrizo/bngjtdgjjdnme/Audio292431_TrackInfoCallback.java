package com.jalrizo.bngjtdgjjdnme;

/**
 * Replaces dialog 3 with dialog 2. Artist, album and year come from the fetched info, while the
 * title and description always come from the item.
 */
final class Audio292431_TrackInfoCallback implements TrackInfoCallback {

	final Audio292431 this$0;
	final AudioItem paramItem;

	Audio292431_TrackInfoCallback(Audio292431 audio, AudioItem paramItem) {
		this$0 = audio;
		this.paramItem = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoViews();
		this$0.trackInfoTitle = paramItem.title;
		// A null result still shows the dialog, with those three fields blank.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = paramItem.description;
		this$0.updateTrackInfoViews();
		// Set before showDialog so the dialog sees that track info is showing.
		this$0.showingTrackInfo = true;
		this$0.hideLoadingState();
		this$0.showDialog(2);
	}
}
