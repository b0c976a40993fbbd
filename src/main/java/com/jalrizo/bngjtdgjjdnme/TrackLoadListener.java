/*
 * Passes the outcome of a MetadataFetchTask to Audio292526: a result goes to onTrackInfoLoaded
 * with the requested item, and an error clears the pending lookup and runs the error runnable.
 */
package com.jalrizo.bngjtdgjjdnme;

/**
 * Receives fetched track metadata.
 */
final class TrackLoadListener implements MetadataFetchTask.Listener {
	
	private final Audio292526 audio;
	private final AudioItem itemToLoad;
	
	TrackLoadListener(
		Audio292526 audio, AudioItem itemToLoad ) {
		
		this.audio = audio;
		this.itemToLoad = itemToLoad;
	}
	
    @Override
    public final void onResult ( final StreamInfo info ) {
    	
    	audio.onTrackInfoLoaded( itemToLoad, info );
    }

	@Override
	public final void onError (
		final String html, final int errorCode ) {
		
        switch( errorCode ) {
        	// Only codes -3 and -1 keep the returned html in lastBadHtml; other codes leave it
        	// unchanged.
        	case -3:
        	case -1:
        		audio.lastBadHtml = html;
        		break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        audio.pendingTask = null;
        audio.pendingItem = null;
        // run is called directly, so the error handling happens on the thread that delivered
        // onError.
        audio.new TrackInfoErrorRunnable(audio).run();
	}

}
