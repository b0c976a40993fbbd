/*
 * Shows the track info dialog for an audio item using only the item's own title and description.
 * It removes the progress dialog and clears the pending lookup, blanks the artist, album, year and
 * shoutcast fields, resets the scroll, and then shows the dialog.
 */
package com.jalrizo.bngjtdgjjdnme;

final class AudioItemReloadTask implements Runnable {
	final Audio292481 activity;
	final AudioItem audioItem;
	
	AudioItemReloadTask(Audio292481 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);  // the getting-track-info progress dialog
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		
		// Set dialog info
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist  	  = "";
		activity.trackInfoAlbum		  = "";
		activity.trackInfoYear    	  = "";
		activity.trackInfoShoutcast   = "";
		activity.trackInfoDescription = audioItem.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);  // the track info dialog
	}
}
