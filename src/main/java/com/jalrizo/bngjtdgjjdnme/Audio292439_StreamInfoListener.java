/*
 * Handles a MetadataFetchTask outcome for one AudioItem: results go to showTrackInfo, and errors
 * clear the task and pending item, then run the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292439_StreamInfoListener implements MetadataFetchTask.Listener {
	
    final Audio292439 outer;
	final AudioItem item;

	Audio292439_StreamInfoListener(Audio292439 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void onResult(StreamInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public void onError(String status, int mode) {
		// With no default, any code but -3 or -1 leaves lastBadHtml unchanged.
		switch (mode) {
			case -3:
			case -1: {
				outer.lastBadHtml = status;
			}
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		outer.clearTrackInfoTask();
		outer.clearPendingItem();
		new Audio292439_TrackInfoErrorToast(outer).run();
	}
}
