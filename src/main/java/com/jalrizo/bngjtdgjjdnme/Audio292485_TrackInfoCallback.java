/*
 * Puts a TrackInfo lookup result for one AudioItem into Audio292485's track fields, then removes
 * dialog 3, clears the task and pending item, and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292485_TrackInfoCallback
	implements TrackInfoCallback
{

	Audio292485_TrackInfoCallback(Audio292485 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio292485.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year are set to empty strings so that an
		// earlier track's values do not remain.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio292485.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio292485.clearPendingItem(outer);
		outer.showDialog(2);
	}

	final Audio292485 outer;
	final AudioItem item;
}
