package com.jalrizo.bngjtdgjjdnme;

final class Audio292485_StreamInfoListener
	implements MetadataFetchTask.Listener
{

	Audio292485_StreamInfoListener(Audio292485 audio292485, AudioItem audioitem)
	{
		outer = audio292485;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292485.access$5100(outer);
		Audio292485.access$5300(outer);
		new Audio292485_TrackInfoErrorToast(outer).run();
		// Only codes -1 and -3 are stored in metadataMessage; every other code is ignored.
		switch (i)
		{

		default:
			return;

		case -3: 
		case -1:
			outer.lastBadHtml = s;
			break;
		}
	}

	final Audio292485 outer;
	final AudioItem item;
}
