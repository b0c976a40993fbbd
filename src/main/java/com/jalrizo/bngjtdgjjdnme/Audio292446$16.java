package com.jalrizo.bngjtdgjjdnme;

// Referenced classes of package com.jalrizo.bngjtdgjjdnme:
//            MetadataFetchTask, TrackInfo2, Audio292446, AudioItem

final class Audio292446$16
    implements MetadataFetchTask.Listener
{

    final Audio292446 this$0;
    final AudioItem val$item;

    @Override
    public final void onSuccess(TrackInfo2 trackinfo2)
    {
        // Hands the fetched info on together with the item this listener was made for.
        Audio292446.access$3100(this$0, val$item, trackinfo2);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other failure code records
        // nothing.
        switch(i)
        {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    Audio292446$16(Audio292446 audio292446, AudioItem item)
    {
        this$0 = audio292446;
        val$item = item;
    }
}
