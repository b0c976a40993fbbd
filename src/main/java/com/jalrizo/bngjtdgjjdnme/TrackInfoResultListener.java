/*
 * Callback for a metadata fetch on one item: a result is passed to owner.showTrackInfo, while an
 * error clears the pending lookup and runs ShowTrackInfoErrorTask directly on the calling thread.
 */
package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoResultListener implements MetadataFetchTask.Listener {
	final Audio292486 owner;
	final AudioItem item;
	TrackInfoResultListener(final Audio292486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String error, int code) {
		// Only these two error codes keep the error text in lastBadHtml; any other code leaves it
		// unchanged.
		switch(code) {
		case MetadataFetchTask.ERROR_BAD_VALUES:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = error;
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.pendingTrack = null;
		new ShowTrackInfoErrorTask(owner).run();
	}
}
