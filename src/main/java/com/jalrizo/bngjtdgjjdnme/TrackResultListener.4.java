package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes track info to the owner. Raw HTML is kept only for failure codes.
 */
final class TrackResultListener implements TrackInfoRequest.Listener {
	final Audio292530 owner;
	final AudioItem item;

	TrackResultListener(Audio292530 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.handleTrackInfoResult(item, trackInfo);
	}

	@Override
	public final void onResult(String html, int result) {
		switch (result) {
		// For result codes -1 and -3, the HTML is stored in lastBadHtml. Other codes are ignored.
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		}
	}
}
