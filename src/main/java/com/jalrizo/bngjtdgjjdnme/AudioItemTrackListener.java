package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards fetched track info to the host for display. Only errors with codes -1 and -3 keep their
 * message; every error ends the lookup with a toast.
 */
final class AudioItemTrackListener implements MetadataFetchTask.Listener {
	final Audio292429 host;
	final AudioItem item;

	AudioItemTrackListener(Audio292429 host, AudioItem item) {
		super();
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.host.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep the message.
		switch (code) {
		case -3:
		case -1:
			this.host.lastBadHtml = message;
			break;
		default:
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		this.host.clearTrackInfoTask();
		this.host.clearPendingItem();
		new ShowTrackInfoError(this.host).run();
	}
}
