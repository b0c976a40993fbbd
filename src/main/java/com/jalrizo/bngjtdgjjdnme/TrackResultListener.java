package com.jalrizo.bngjtdgjjdnme;

final class TrackResultListener implements MetadataFetchTask.Listener {
	final Audio292422 audio;
	final AudioItem item;

	TrackResultListener(Audio292422 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	/**
	 * Only codes -3 and -1 keep their HTML in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		// Remember the HTML returned with these error codes.
		switch(errorCode) {
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		this.audio.clearTrackInfoTask();
		this.audio.clearPendingItem();
		new TrackInfoErrorToast(this.audio).run();
	}
}
