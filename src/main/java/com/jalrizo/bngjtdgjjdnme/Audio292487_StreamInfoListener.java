package com.jalrizo.bngjtdgjjdnme;

/**
 * Listener that shows fetched track info for an item and keeps
 * the message of some result codes.
 */
final class Audio292487_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292487 audio;

    final AudioItem item;

    Audio292487_StreamInfoListener(
            Audio292487 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo track_info) {
        audio.showTrackInfo(item, track_info);
    }

    @Override
    public final void onError(
            String message,
            int error_code) {
        // Only codes -3 and -1 keep the message in lastStatusHtml. All other codes are ignored.
        switch (error_code) {
            case MetadataFetchTask.ERROR_BAD_VALUES:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                audio.lastStatusHtml = message;
                break;
            default:
                break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        audio.clearTrackInfoTask();
        audio.clearPendingItem();
        new Audio292487_TrackInfoErrorToast(audio).run();
    }
}
