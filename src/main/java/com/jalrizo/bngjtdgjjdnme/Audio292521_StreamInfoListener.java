/*
 * Receives the outcome of one item's metadata fetch. A result goes straight to showTrackInfo. An
 * error keeps the body text for two codes, drops currentTask and the pending item, and runs the
 * error toast on the calling thread.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292521_StreamInfoListener implements MetadataFetchTask.Listener {
	
	final Audio292521 audio;
	
	final AudioItem item;

	Audio292521_StreamInfoListener (final Audio292521 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult (final StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError (String bodyHtml, int errorCode) {    	
        switch (errorCode) {
			case MetadataFetchTask.ERROR_BAD_VALUES:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				// Any other code leaves lastBadHtml holding whatever it held before.
				audio.lastBadHtml = bodyHtml;
				break;
			default:
				break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        audio.currentTask = null;
        audio.clearPendingItem();
        new Audio292521_TrackInfoErrorToast(audio).run();
	}
}
