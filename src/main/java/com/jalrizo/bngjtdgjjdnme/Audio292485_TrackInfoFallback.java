package com.jalrizo.bngjtdgjjdnme;

final class Audio292485_TrackInfoFallback
	implements Runnable
{

	Audio292485_TrackInfoFallback(Audio292485 audio292485, AudioItem audioitem)
	{
		outer = audio292485;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// This sets the same fields as a null result in Audio292485_TrackInfoCallback, but access$5300 runs
		// before they are set.
		Audio292485.access$5100(outer);
		Audio292485.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio292485.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio292485 outer;
	final AudioItem item;
}
