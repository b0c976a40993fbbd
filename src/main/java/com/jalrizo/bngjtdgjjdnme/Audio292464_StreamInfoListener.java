/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio292464. A result goes to
 * showTrackInfo, and an error clears the task and pending item and shows the error toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292464_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292464 activity;
	final AudioItem item;

	Audio292464_StreamInfoListener(final Audio292464 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String response, int code) {
		// Error types -3 and -1 record the response in lastBadHtml before the lookup is torn down.
		switch (code) {
			case -3:
			case -1: {
				activity.lastBadHtml = response;
			}

			default: {
			}
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		new Audio292464_TrackInfoErrorToast(activity).run();
	}
}
