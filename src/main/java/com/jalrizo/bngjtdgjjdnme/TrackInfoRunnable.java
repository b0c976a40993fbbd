package com.jalrizo.bngjtdgjjdnme;

/**
 * Runnable to run when no track info has been found
 * 
 */
final class TrackInfoRunnable implements Runnable {
	final Audio292531 activity;
	final AudioItem item;
	
	TrackInfoRunnable(Audio292531 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Same result as TrackInfoReadyCallback with null info, except that the pending item is
		// cleared before the fields are filled.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);			
	}
}
