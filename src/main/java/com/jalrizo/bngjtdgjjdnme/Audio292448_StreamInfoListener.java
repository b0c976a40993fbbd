/*
 * Receives a MetadataFetchTask outcome for one AudioItem on Audio292448. The result is handed with
 * the item to showTrackInfo, and an error clears the task and pending item through static helpers
 * before running the error toast directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class        Audio292448_StreamInfoListener
implements MetadataFetchTask.Listener
{
    final Audio292448        audio;
    final AudioItem          item;
    
    Audio292448_StreamInfoListener(Audio292448 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(StreamInfo metadata)
    {
        audio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int code)
    {
        // Codes -3 and -1 record the html in lastBadHtml; any other code leaves it as it was.
        switch (code)
            {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
                
            default:
                break;
            }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292448.clearTrackInfoTask(audio);
        Audio292448.clearPendingItem(audio);
        new Audio292448_TrackInfoErrorToast(audio).run();
    }
}
