package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes metadata fetch results for a single item back to the activity.
 */
final class Audio292419_StreamInfoListener implements MetadataFetchTask.Listener {

	final AudioItem item;
	final Audio292419 audio;

    Audio292419_StreamInfoListener(Audio292419 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
	public final void onResult(StreamInfo trackInfo)
	{
        audio.showTrackInfo(item, trackInfo);
	}

    @Override
	public final void onError(String errorMessage, int errorCode)
	{
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other error is dropped.
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                audio.lastBadHtml = errorMessage;
                break;
            }
            default:
            {
                break;
            }
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        audio.clearTrackInfoTask();
        audio.clearPendingItem();
        new Audio292419_TrackInfoErrorToast(audio).run();
	}
}
