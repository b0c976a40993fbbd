/*
 * Takes the track info fetched for one item and shows it in the owner's dialog 2 after removing
 * dialog 3. Title and description always come from the item, while a null result leaves artist,
 * album and year empty. The pending item is cleared before the dialog opens.
 */
package com.jalrizo.bngjtdgjjdnme;

final class AudioMetadataCallback implements TrackInfoCallback {

	final private Audio292437 owner;
	final private AudioItem item;

	AudioMetadataCallback(final Audio292437 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// remove the task dialog
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog's scroll is reset only after every field is set.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
