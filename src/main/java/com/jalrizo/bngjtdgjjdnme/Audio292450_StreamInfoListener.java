/*
 * Receives a MetadataFetchTask outcome for one AudioItem on Audio292450. A result goes with the
 * item to showTrackInfo; an error clears the task and pending item, then runs the error toast
 * directly rather than posting it.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292450_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292450 audio;
    final AudioItem item;

    Audio292450_StreamInfoListener(Audio292450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // -3 and -1 store the html in lastBadHtml; other codes leave it unchanged.
        switch(code)
        {
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;

        default:
            break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        audio.clearTrackInfoTask();
        audio.clearPendingItem();
        new Audio292450_TrackInfoErrorToast(audio).run();
    }
}
