package com.jalrizo.bngjtdgjjdnme;

/**
* Provides callback mechanism for {@link MetadataFetchTask}.
* Handles success/failure to find metadata about a track.
*/
final class Audio292471_StreamInfoListener implements MetadataFetchTask.Listener {
    /**
     * The activity and track that the metadata request was made for.
     */
    final Audio292471 outer;
    final AudioItem item;

    Audio292471_StreamInfoListener(Audio292471 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    /** 
     * Populates the data fields for display in the track_info dialog box with the
     * fetched metadata.
     */
    @Override
    public final void onResult(StreamInfo trackInfo) {
    	this.outer.showTrackInfo(this.item, trackInfo);
    }
    

    @Override
    public final void onError(String htmlSrc, int errorCode) {
        // Codes -3 and -1 store the returned HTML in outer.lastBadHtml. All other error codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = htmlSrc;
                break;
            }
            default: {
                break;
            }
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        this.outer.currentTask = null;
        this.outer.clearPendingItem();
        new Audio292471_TrackInfoErrorToast(this.outer).run();
    }

}
