/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes to owner.showTrackInfo; an
 * error clears the task and pending item via static helpers and runs the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292449_StreamInfoListener implements MetadataFetchTask.Listener
{
	final Audio292449	owner;
	final AudioItem		item;

	Audio292449_StreamInfoListener(
		Audio292449	_owner, AudioItem _item)
	{
		owner	= _owner;
		item	= _item;
	}

	@Override
	public final void onResult(StreamInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}


	@Override
	public final void onError(String errMsg, int errCode)
	{
		// Only -3 and -1 keep errMsg in lastBadHtml.
		switch(errCode)
		{
			case -3:
			case -1:
					owner.lastBadHtml = errMsg;
					break;

			default:
					break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292449.clearTrackInfoTask(owner);
		Audio292449.clearPendingItem(owner);
		new Audio292449_TrackInfoErrorToast(owner).run();
	}
}
