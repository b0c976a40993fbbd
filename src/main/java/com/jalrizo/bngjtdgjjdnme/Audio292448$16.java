package com.jalrizo.bngjtdgjjdnme;

final class        Audio292448$16
implements MetadataFetchTask.Listener
{
    final Audio292448        this$0;
    final AudioItem          val$item;
    
    Audio292448$16(Audio292448 audio292448, AudioItem audioitem)
    {
        this$0 = audio292448;
        val$item = audioitem;
    }
    
    @Override
    public final void onFetched(Metadata metadata)
    {
        // Hands the fetched metadata and the item it was requested for back to the owner.
        Audio292448.access$3100(this$0, val$item, metadata);
    }
    
    @Override
    public final void onFailed(String s, int i)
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
    }
}
