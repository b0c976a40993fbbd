package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards track results to the activity. Only error codes -3 and -1 store the HTML in
 * lastBadHtml; other codes are ignored.
 */
final class AudioTrackResultListener implements TrackCallbacks.ResultListener {

    AudioTrackResultListener(Audio292532 surroundingRef, AudioItem audioItem) {
        this.activity = surroundingRef;
        this.item = audioItem;
    }

    final Audio292532 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult result) {
        Audio292532.onTrackResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int i) {
        switch(i) {
            case -3:
            case -1:
                this.activity.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
