package com.jalrizo.bngjtdgjjdnme;

/**
 * Shows dialog 2 without fetched metadata. Artist, album, year and shoutcast are always empty, and
 * only the item's title and description are used.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio292489 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio292489 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
  @Override
	public final void run() {
		// Dialog 3: track info progress
		owner.removeDialog(3);
		Audio292489.access$5100(owner);
		Audio292489.access$5300(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio292489.access$4900(owner);

    owner.showingTrackInfo = true;
    // Dialog 2: track description
    owner.showDialog(2);
	}
}
