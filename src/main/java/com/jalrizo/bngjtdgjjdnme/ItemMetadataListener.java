package com.jalrizo.bngjtdgjjdnme;

/**
 * Callback used to get the metadata from MetadataFetchTask
 * 
 */
final class ItemMetadataListener implements MetadataFetchTask.Listener {
	/**
	 * Keeps the activity reference so that results are delivered to it.
	 */
	final Audio292531 activity;
	final AudioItem item;
	
	ItemMetadataListener(Audio292531 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * @see com.jalrizo.bngjtdgjjdnme.MetadataFetchTask.Listener#onResult(com.jalrizo.bngjtdgjjdnme.StreamInfo)
	 */
	@Override
	public final void onResult(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}
	
	/**
	 * @see com.jalrizo.bngjtdgjjdnme.MetadataFetchTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String errorHtml, int status) {
		// Only statuses -3 and -1 store the error HTML on the activity; every other status is
		// ignored.
		switch (status) {
		case -3:
			//$FALL-THROUGH$
		case -1:
			activity.lastErrorHtml = errorHtml;
			break;

		default:
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		activity.new TrackInfoErrorRunnable(activity).run();
	}
}
