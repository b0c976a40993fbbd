/*
 * Receives a TrackInfo lookup result for an item, fills the activity's track-info fields and then
 * shows dialog 2. The item supplies the title and description, and the result supplies the artist,
 * album and year.
 */
package com.jalrizo.bngjtdgjjdnme;

@SuppressWarnings("ucd")
final class TrackInfoHandler implements TrackInfoCallback {
	//================================================================================
	// Properties
	//================================================================================
	final Audio292420 activity;
	final AudioItem item;

	//================================================================================
	// Constructor
	//================================================================================
	TrackInfoHandler(Audio292420 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	//================================================================================
	// Methods from TrackInfoCallback
	//================================================================================
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio292420.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// A null result is treated like an empty one: the three fields become empty strings rather
		// than null.
		if (null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio292420.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio292420.clearPendingItem(activity);
		activity.showDialog(2);
	}
}
