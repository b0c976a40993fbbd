package com.jalrizo.bngjtdgjjdnme;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio292488 outer;
	final AudioItem audioItem;

	EmptyTrackInfoRunnable(final Audio292488 activity, final AudioItem audioItem)
	{
		this.outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio292488.clearTrackInfoTask(outer);
		Audio292488.clearPendingItem(outer);
		// Same display as TrackInfoLoadedCallback with no track info: only the title and
		// description come from the audio item.
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		Audio292488.resetTrackInfoScroll(outer);

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
