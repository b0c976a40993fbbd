package com.jalrizo.bngjtdgjjdnme;

final class Audio292462_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462_StreamInfoListener(Audio292462 audio292462, AudioItem audioItem) {
		
		owner = audio292462;
		item = audioItem;
	}
	
	@Override
	public final void onResult(StreamInfo trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String string, int loadScoreResult) {
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.infoTask = null;
		owner.resetTrackLabels();
		new Audio292462_TrackInfoErrorToast(owner).run();
		// Only -3 and -1 record the key; every other status code is ignored.
		switch (loadScoreResult) {
		case -3:
		case -1:
			owner.lastInfoKey = string;
			break;
		}
	}
	
}
