/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes to showTrackInfo; an error
 * clears the task and pending item and runs the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292451_StreamInfoListener implements MetadataFetchTask.Listener {

    final Audio292451 owner;
    final AudioItem item;
    Audio292451_StreamInfoListener(Audio292451 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String pageContents, int status) {
        // Only statuses -3 and -1 keep the page contents in lastBadHtml.
        if (status == -3 || status == -1)
            owner.lastBadHtml = pageContents;
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        owner.clearTrackInfoTask();
        owner.clearPendingItem();
        new Audio292451_TrackInfoErrorToast(owner).run();
    }
}
