package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes a successful track result to the activity for display.
 */
@SuppressWarnings("ucd")
final class TrackResultHandler implements MetadataFetchTask.Listener {
	//================================================================================
	// Properties
	//================================================================================
	final Audio292420 activity;
	final AudioItem item;

	//================================================================================
	// Constructor
	//================================================================================
	TrackResultHandler(Audio292420 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	//================================================================================
	// Methods from MetadataFetchTask.Listener
	//================================================================================
	@Override
	public final void onResult(StreamInfo result) {
		Audio292420.showTrackInfoFor(activity, item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned html on the activity. Every other error code is
		// dropped.
		switch (reason) {
			case -3:
			case -1: {
				activity.lastHtml = html;
				break;
			}
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292420.clearTrackInfoTask(activity);
		Audio292420.clearPendingItem(activity);
		new TrackInfoErrorHandler(activity).run();
	}
}
