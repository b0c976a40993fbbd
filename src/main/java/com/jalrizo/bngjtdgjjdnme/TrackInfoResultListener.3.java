package com.jalrizo.bngjtdgjjdnme;

/**
 * Callback for a track lookup started for loadItem: shows the result,
 * or keeps the error text for some error codes.
 */
final class TrackInfoResultListener implements TrackCallbacks.ResultListener {
	final Audio292490 owner;
	final AudioItem loadItem;
	TrackInfoResultListener(Audio292490 o, AudioItem i) { owner = o; loadItem = i; }
	/** Called with the {@link TrackResult} of the lookup */
	@Override
	public final void onResult(TrackResult maxResult) {
		owner.showTrackInfo(loadItem, maxResult);
	}
	/** Called when the lookup fails; the error text is kept for codes -3 and -1 */
	@Override
	public final void onError(String errorContents, int statusCode) {
		// Only codes -3 and -1 keep errorContents in lastBadHtml. Other errors are dropped, and no
		// dialog or toast is shown from here.
		switch (statusCode) {
			case -3:
			case -1: {
				owner.lastBadHtml = errorContents;
				break;
			}
			default: {
				break;
			}
		}
	}
}
