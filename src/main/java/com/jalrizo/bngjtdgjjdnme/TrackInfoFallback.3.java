package com.jalrizo.bngjtdgjjdnme;

/**
 * Fallback showing the track information dialog with only the title and
 * description of the track specified by loadItem.
 */
final class TrackInfoFallback implements Runnable {
	final Audio292490 owner;
	final AudioItem loadItem;
	TrackInfoFallback(Audio292490 o, AudioItem i) { owner = o; loadItem = i; }
	@Override
	public final void run() {
		// The progress dialog is removed first. Every field except title and description is left
		// blank.
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		owner.refreshOptionsMenu();
		owner.trackInfoTitle = loadItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = loadItem.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
