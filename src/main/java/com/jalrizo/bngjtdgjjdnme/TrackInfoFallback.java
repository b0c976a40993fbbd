/*
 * Shows track-info dialog 2 for an item when no lookup result is available, filling only the title
 * and description from the item.
 */
package com.jalrizo.bngjtdgjjdnme;

@SuppressWarnings("ucd")
final class TrackInfoFallback implements Runnable {
	//================================================================================
	// Properties
	//================================================================================
	final Audio292420 activity;
	final AudioItem item;

	//================================================================================
	// Constructor
	//================================================================================
	TrackInfoFallback(Audio292420 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	//================================================================================
	// Methods from Runnable
	//================================================================================
	@Override
	public final void run() {
		// Dialog 3 is removed and the activity's track-info task cleared before the dialog fields
		// are rewritten.
		activity.removeDialog(3);
		Audio292420.clearTrackInfoTask(activity);
		// Unlike TrackInfoHandler, the pending item is cleared here before the fields and
		// showingTrackInfo are set.
		Audio292420.clearPendingItem(activity);
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked, so no value left from a previous display
		// appears in dialog 2.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio292420.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
