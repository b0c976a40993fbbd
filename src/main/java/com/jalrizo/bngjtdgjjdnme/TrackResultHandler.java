package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes a successful track result to the activity for display.
 */
@SuppressWarnings("ucd")
final class TrackResultHandler implements TrackCallbacks.ResultListener {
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
	// Methods from ResultListener
	//================================================================================
	@Override
	public final void onResult(TrackResult result) {
		Audio292420.showTrackInfoFor(activity, item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned html on the activity. Every other error code is
		// dropped without feedback.
		switch (reason) {
			case -3:
			case -1: {
				activity.lastHtml = html;
				break;
			}
		}
	}
}
