package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards fetched track info to the host for display. Errors with codes other than -1 and -3 are
 * dropped silently.
 */
final class AudioItemTrackListener implements TrackInfoFetcher.Listener {
	final Audio292429 host;
	final AudioItem item;

	AudioItemTrackListener(Audio292429 host, AudioItem item) {
		super();
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		this.host.showTrackInfo(this.item, trackInfo2);
	}

	@Override
	public final void onError(String theMessage, int code) {
		// Only these error codes keep the message.
		switch (code) {
		case -3:
		case -1:
			this.host.trackInfoError = theMessage;
			break;
		default:
			break;
		}
	}
}
