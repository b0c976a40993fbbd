package com.jalrizo.bngjtdgjjdnme;

final class Audio292484_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292484 audio;
    final AudioItem item;
    
    Audio292484_StreamInfoListener(final Audio292484 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message as lastBadHtml; all other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;
            default:
                break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292484.clearTrackInfoTask(audio);
        Audio292484.clearPendingItem(audio);
        new Audio292484_TrackInfoErrorToast(audio).run();
    }
}
