/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio292461. A result goes to
 * showTrackInfo together with the item, and an error ends the lookup and shows the toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292461_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292461 audio;
	final AudioItem item;

	Audio292461_StreamInfoListener(Audio292461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo pResult) {
		audio.showTrackInfo(item, pResult);
	}

	@Override
	public final void onError(String pMessage, int pErrorType) {
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292461.clearTrackInfoTask(audio);
		Audio292461.clearPendingItem(audio);
		new Audio292461_TrackInfoErrorToast(audio).run();
		// Error types -3 and -1 keep the message in lastBadHtml. Any other type only ends the
		// lookup.
		switch (pErrorType) {
			case -3:
			case -1:
				audio.lastBadHtml = pMessage;
		}
	}
}
