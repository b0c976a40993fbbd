package com.jalrizo.bngjtdgjjdnme;

/**
 * Shows the same dialog as a successful fetch, using only the item's own title and description,
 * with every fetched field blank.
 */
final class Audio292431_TrackInfoFallback implements Runnable {

	final Audio292431 this$0;
	final AudioItem paramItem;

	Audio292431_TrackInfoFallback(Audio292431 audio, AudioItem paramItem) {
		this$0 = audio;
		this.paramItem = paramItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoViews();
		this$0.hideLoadingState();
		this$0.trackInfoTitle = paramItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = paramItem.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
