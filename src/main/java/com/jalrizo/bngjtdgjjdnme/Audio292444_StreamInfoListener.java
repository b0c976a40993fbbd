/*
 * Receives a MetadataFetchTask outcome for one AudioItem on Audio292444. A result goes to
 * showTrackInfo, and an error clears the task and pending item through the class's static helpers,
 * then runs the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292444_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292444 audio;
    final AudioItem item;

    Audio292444_StreamInfoListener(Audio292444 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only -3 and -1 save the html to lastBadHtml; other codes leave it as it was.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
        // The lookup ends here: the loading dialog goes, with the unable-to-get toast.
        Audio292444.clearTrackInfoTask(audio);
        Audio292444.clearPendingItem(audio);
        new Audio292444_TrackInfoErrorToast(audio).run();
    }
}
