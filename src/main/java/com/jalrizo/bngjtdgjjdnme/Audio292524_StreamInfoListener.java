package com.jalrizo.bngjtdgjjdnme;

final class Audio292524_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292524 owner;
	final AudioItem item;
	
	Audio292524_StreamInfoListener(Audio292524 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo trackInfo) {
		owner.showTrackInfoDialog(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int rc) {
		// Only return codes -3 and -1 keep the HTML. All other codes are ignored.
		switch (rc) {
			// Keep the HTML for these error codes.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		new Audio292524_TrackInfoErrorToast(owner).run();
	}
}
