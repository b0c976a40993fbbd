package com.jalrizo.bngjtdgjjdnme;

/**
 * Callback for one item. A loaded result is shown for that item.
 */
final class Audio292529_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292529 activity;
	final AudioItem item;

	Audio292529_StreamInfoListener(Audio292529 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo trackResult) {
		activity.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only these two error codes keep the returned text.
		switch (statusCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			// For other codes lastBadHtml keeps its earlier value.
			default:
				break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		new Audio292529_TrackInfoErrorToast(activity).run();
	}
}
