package com.jalrizo.bngjtdgjjdnme;

final class        Audio292448_StreamInfoListener
implements MetadataFetchTask.Listener
{
    final Audio292448        this$0;
    final AudioItem          val$item;
    
    Audio292448_StreamInfoListener(Audio292448 audio292448, AudioItem audioitem)
    {
        this$0 = audio292448;
        val$item = audioitem;
    }
    
    @Override
    public final void onResult(StreamInfo metadata)
    {
        // Hands the fetched metadata and the item it was requested for back to the owner.
        this$0.showTrackInfo(val$item, metadata);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the failure text in lastBadHtml. Other codes discard
        // it.
        switch (i)
            {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
                
            default:
                break;
            }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292448.access$5100(this$0);
        Audio292448.access$5300(this$0);
        new Audio292448_TrackInfoErrorToast(this$0).run();
    }
}
