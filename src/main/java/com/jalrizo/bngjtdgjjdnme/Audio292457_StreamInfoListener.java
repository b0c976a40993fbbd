/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes to showTrackInfo; an error
 * clears the task and pending item and runs the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292457_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292457 owner;

	Audio292457_StreamInfoListener(Audio292457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onError(String error, int responseCode) {
		// Only -3 and -1 store the error text, here in lastTrackInfoHtml rather than lastBadHtml.
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastTrackInfoHtml = error;
			break;
		default:
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		new Audio292457_TrackInfoErrorToast(owner).run();
	}

	@Override
	public final void onResult(StreamInfo result) {
		owner.showTrackInfo(item, result);
	}
}
