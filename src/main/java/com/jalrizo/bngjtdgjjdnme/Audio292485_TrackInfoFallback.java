package com.jalrizo.bngjtdgjjdnme;

final class Audio292485_TrackInfoFallback
	implements Runnable
{

	Audio292485_TrackInfoFallback(Audio292485 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// This sets the same fields as a null result in Audio292485_TrackInfoCallback, but
		// clearPendingItem runs before they are set.
		Audio292485.clearTrackInfoTask(outer);
		Audio292485.clearPendingItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio292485.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio292485 outer;
	final AudioItem item;
}
