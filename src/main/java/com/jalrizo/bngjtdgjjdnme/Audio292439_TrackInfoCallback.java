package com.jalrizo.bngjtdgjjdnme;

final class Audio292439_TrackInfoCallback implements TrackInfoCallback {
	
    final Audio292439 outer;
	final AudioItem item;
	
	Audio292439_TrackInfoCallback(Audio292439 audio, AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo tagInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		outer.clearTrackInfoTask();

		outer.trackInfoTitle = item.title;
		// Without tag info, artist, album and year are blanked so no earlier track's values
		// remain. Title and description always come from the item.
		if (tagInfo != null) {
			outer.trackInfoArtist = tagInfo.artist;
			outer.trackInfoAlbum = tagInfo.album;
			outer.trackInfoYear = tagInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must be set before the scroll is reset and the pending item cleared, and
		// showDialog(2) comes last.
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingItem();
		
		outer.showDialog(2);
	}
}
