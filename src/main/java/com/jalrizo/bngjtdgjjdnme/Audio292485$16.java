package com.jalrizo.bngjtdgjjdnme;

final class Audio292485$16
	implements MetadataFetchTask.Listener
{

	Audio292485$16(Audio292485 audio292485, AudioItem audioitem)
	{
		outer = audio292485;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Audio292485.access$3100(outer, item, trackinfo2);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -1 and -3 are stored in metadataMessage; every other code is ignored.
		switch (i)
		{

		default:
			return;

		case -3: 
		case -1:
			outer.metadataMessage = s;
			break;
		}
	}

	final Audio292485 outer;
	final AudioItem item;
}
