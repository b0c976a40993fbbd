package com.jalrizo.bngjtdgjjdnme;

final class AudioItemListener implements MetadataFetchTask.Listener {
	final Audio292481 activity;
	final AudioItem audioItem;
	
	AudioItemListener(Audio292481 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onResult(StreamInfo result) {
		activity.showTrackInfo(audioItem, result);
	}

	@Override
	public void onError(final String raw, int type) {
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		new TrackInfoErrorTask(activity).run();
		// Only codes -3 and -1 keep the raw response; other error codes are ignored.
		switch (type) {
		// Keep the raw response for these error codes
		case -3:
		case -1:
			activity.lastBadHtml = raw;
			return;				
		}
	}
}
