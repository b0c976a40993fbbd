/*
 * Passes a MetadataFetchTask outcome for one AudioItem back to Audio292468: results go to
 * showTrackInfo, and errors end the lookup and show a toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292468_StreamInfoListener implements MetadataFetchTask.Listener {

	final Audio292468 owner;
	final AudioItem item;
	
	Audio292468_StreamInfoListener(Audio292468 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Codes -3 and -1 store the message in lastHtml; other codes leave it unchanged.
		switch(code) {
		case -3:
		case -1:
			owner.lastHtml = message;
			break;
		default:
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		new Audio292468_TrackInfoErrorToast(owner).run();
	}
}
