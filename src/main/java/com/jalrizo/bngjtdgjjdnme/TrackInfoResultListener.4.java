package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards fetched track info for the item it was created with back to its owner.
 */
final class TrackInfoResultListener implements MetadataFetchTask.Listener {

	final Audio292523 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio292523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoFetched(TrackInfo2 trackInfo) {
		owner.gotTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onHtmlError(String html, int errorCode) {
		// keep the HTML for these two error codes
		switch (errorCode) {
		case -3:
		case -1:
			// Any other error code discards the HTML.
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
}
