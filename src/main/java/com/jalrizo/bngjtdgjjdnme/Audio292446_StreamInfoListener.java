/*
 * Receives a MetadataFetchTask outcome for one AudioItem on Audio292446. A result goes with the
 * item to showTrackInfo; an error clears the task and pending item via static helpers, then runs
 * the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292446_StreamInfoListener
    implements MetadataFetchTask.Listener
{

    final Audio292446 audio;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Default is listed first but does nothing; -3 and -1 still store the html in lastBadHtml.
        switch(errorCode)
        {
        default:
            break;

        case -3: 
        case -1: 
            audio.lastBadHtml = html;
            break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292446.clearTrackInfoTask(audio);
        Audio292446.clearPendingItem(audio);
        new Audio292446_TrackInfoErrorToast(audio).run();
    }

    Audio292446_StreamInfoListener(Audio292446 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
