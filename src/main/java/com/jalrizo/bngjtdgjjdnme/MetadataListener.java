/*
 * Receives the outcome of a metadata fetch for one audio item. On success it hands the StreamInfo
 * to showTrackInfo, and on error it clears the lookup state and shows the failure through
 * TrackInfoFailedRunnable.
 */
package com.jalrizo.bngjtdgjjdnme;

final class MetadataListener implements 
		MetadataFetchTask.Listener 
{

	MetadataListener(final Audio292488 audio, final AudioItem audioItem) 
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	final Audio292488 audio;
	final AudioItem audioItem;

	@Override
	public final void onResult(StreamInfo info)
	{
		audio.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String errorMessage, int statusCode) {
		switch (statusCode)
		{
			case MetadataFetchTask.ERROR_BAD_VALUES:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				// Only these two codes keep the error message in lastBadHtml, while other codes
				// just end the lookup.
				audio.lastBadHtml = errorMessage;
				break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292488.clearTrackInfoTask(audio);
		Audio292488.clearPendingItem(audio);
		new TrackInfoFailedRunnable(audio).run();
	}

	
}
