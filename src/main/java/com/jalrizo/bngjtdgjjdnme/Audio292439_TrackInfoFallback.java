/*
 * Runnable that shows track info without tag data. It removes dialog 3, clears the task and
 * pending item, fills title and description from the item, empties artist, album, year and
 * shoutcast, then opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292439_TrackInfoFallback implements Runnable {
	
	final Audio292439 outer;
	final AudioItem item;
	
	Audio292439_TrackInfoFallback(Audio292439 audio, AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearPendingItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
