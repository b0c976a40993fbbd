package com.jalrizo.bngjtdgjjdnme;

final class Audio292485_TrackInfoCallback
	implements TrackInfoCallback
{

	Audio292485_TrackInfoCallback(Audio292485 audio292485, AudioItem audioitem)
	{
		outer = audio292485;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio292485.access$5100(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping the values shown last.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio292485.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio292485.access$5300(outer);
		// Dialog 3 is removed at the start of this method, before dialog 2 is shown.
		outer.showDialog(2);
	}

	final Audio292485 outer;
	final AudioItem item;
}
