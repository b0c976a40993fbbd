package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoLoadedCallback
implements TrackInfoCallback
{

	final Audio292488 outer;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(final Audio292488 activity, final AudioItem audioItem)
	{
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{

		outer.removeDialog(3);
		Audio292488.stopRefreshing(outer);
		outer.trackInfoTitle = audioItem.title;
		// A null trackInfo still shows dialog 2, with artist, album and year set to empty rather
		// than left from an earlier track.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		Audio292488.updateTrackInfoViews(outer);

		outer.showingTrackInfo = true;
		Audio292488.refreshTrackInfoMenu(outer);

		outer.showDialog(2);

	}
}
