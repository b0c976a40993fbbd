/*
 * Handles the outcome of a stream metadata fetch for one audio item: a result goes straight to the
 * activity's showTrackInfo, while an error ends the lookup.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292431_StreamInfoListener implements MetadataFetchTask.Listener {

	final Audio292431 audio;
	final AudioItem item;

	Audio292431_StreamInfoListener(Audio292431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String source, int errorType) {
		// Codes -3 and -1 store the source in lastHtml; other codes leave it unchanged.
		switch (errorType) {
		// Fall through
		case -3:
		case -1:
			audio.lastHtml = source;
			break;
		default:
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		audio.clearTrackInfoTask();
		audio.clearPendingItem();
		new Audio292431_TrackInfoErrorToast(audio).run();
	}
}
