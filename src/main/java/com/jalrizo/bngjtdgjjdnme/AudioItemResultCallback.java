/*
 * Receives a track info lookup result for one audio item and fills the activity's fields before
 * showing the track info dialog. The title and description come from the item. Artist, album and
 * year come from the result, or are blank when it is null. The shoutcast field is blanked.
 */
package com.jalrizo.bngjtdgjjdnme;

final class AudioItemResultCallback implements TrackInfoCallback {
	final Audio292481 activity;
	final AudioItem audioItem;
	
	AudioItemResultCallback(Audio292481 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);   // the getting-track-info progress dialog
		activity.clearTrackInfoTask();
		
		activity.trackInfoTitle = audioItem.title;
		
		if (trackInfo != null) {
			activity.trackInfoArtist  	  = trackInfo.artist;
			activity.trackInfoAlbum   	  = trackInfo.album;
			activity.trackInfoYear    	  = trackInfo.year;
		}
		else {
			activity.trackInfoArtist      = "";
			activity.trackInfoAlbum       = "";
			activity.trackInfoYear		  	  = "";
		}
		
		activity.trackInfoShoutcast   = "";
		activity.trackInfoDescription = audioItem.description;

		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The pending item is cleared only after every field is filled, just before the dialog is
		// shown.
		activity.clearPendingItem();
		
		activity.showDialog(2);     // the track info dialog
	}

}
