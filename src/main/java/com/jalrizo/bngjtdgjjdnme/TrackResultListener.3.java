package com.jalrizo.bngjtdgjjdnme;

final class TrackResultListener
implements TrackResultTask.ResultListener
{
	final Audio292522 audio;
	final AudioItem item;
	
	TrackResultListener(Audio292522 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackInfo)
	{
		Audio292522.showTrackInfo(
			audio,
			item,
			trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 record the returned HTML; all others are ignored.
		switch (errorCode)
		{
		default:
			break;
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
