/*
 * Receives the outcome of a MetadataFetchTask lookup for one AudioItem and routes it back to the
 * activity. A result goes to showTrackInfo. An error ends the lookup, and for codes -3 and -1 the
 * returned HTML is kept in lastBadHtml.
 */
package com.jalrizo.bngjtdgjjdnme;

final class AudioTrackResultListener implements MetadataFetchTask.Listener {

    AudioTrackResultListener(Audio292532 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    final Audio292532 activity;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch(errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            default:
                break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        this.activity.clearTrackInfoTask();
        Audio292532.clearPendingItem(this.activity);
        new AudioToastRunnable(this.activity).run();
    }
}
