/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio292462. A result goes to
 * showTrackInfo, and an error clears infoTask and the pending item and then shows the error toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292462_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462_StreamInfoListener(Audio292462 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String message, int errorType) {
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.infoTask = null;
		owner.clearPendingItem();
		new Audio292462_TrackInfoErrorToast(owner).run();
		// Only -3 and -1 store the message in lastInfoKey.
		switch (errorType) {
		case -3:
		case -1:
			owner.lastInfoKey = message;
			break;
		}
	}
	
}
