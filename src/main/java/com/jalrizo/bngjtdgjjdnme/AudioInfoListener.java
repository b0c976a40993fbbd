package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes the result of a metadata fetch for one item back to its owner. Only error statuses -3 and
 * -1 keep their page; every error ends the lookup with a toast.
 */
final class AudioInfoListener implements MetadataFetchTask.Listener {
	
	final private Audio292437 owner;
	final private AudioItem item;

	AudioInfoListener(final Audio292437 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int status) {
		// keep the returned page only for these two status codes
		switch(status) {
		  case -3:
		  case -1:
			owner.lastBadHtml = html;
			break;
		  default:
			break;
		}
		// the lookup ends here: the progress dialog goes, with the unable-to-get toast
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		new AudioToastTask(owner).run();
	}
}
