/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to its Audio292467: a result goes to
 * showTrackInfo, while an error clears the task and pending item and then shows a toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292467_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292467 audio;
	final AudioItem item;
	
	Audio292467_StreamInfoListener(Audio292467 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
		Audio292467.showTrackInfo(audio, item, result);
	}
	
	@Override
	public final void onError(String message, int type) {
		// Only codes -3 and -1 overwrite trackInfoError; any other code keeps its earlier value.
		switch (type) {
			case -3:
			case -1:
				audio.trackInfoError = message;
				break;
			default:
				break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292467.clearTrackInfoTask(audio);
		Audio292467.clearPendingItem(audio);
		new Audio292467_TrackInfoErrorToast(audio).run();
	}
}
