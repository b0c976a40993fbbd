package com.jalrizo.bngjtdgjjdnme;

final class Audio292485_StreamInfoListener
	implements MetadataFetchTask.Listener
{

	Audio292485_StreamInfoListener(Audio292485 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292485.clearTrackInfoTask(outer);
		Audio292485.clearPendingItem(outer);
		new Audio292485_TrackInfoErrorToast(outer).run();
		// Only codes -1 and -3 are stored in lastBadHtml; every other code is ignored.
		switch (code)
		{

		default:
			return;

		case -3: 
		case -1:
			outer.lastBadHtml = message;
			break;
		}
	}

	final Audio292485 outer;
	final AudioItem item;
}
