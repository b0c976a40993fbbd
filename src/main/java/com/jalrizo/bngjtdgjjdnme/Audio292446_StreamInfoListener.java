package com.jalrizo.bngjtdgjjdnme;

// Referenced classes of package com.jalrizo.bngjtdgjjdnme:
//            MetadataFetchTask, StreamInfo, Audio292446, AudioItem

final class Audio292446_StreamInfoListener
    implements MetadataFetchTask.Listener
{

    final Audio292446 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        // Hands the fetched info on together with the item this listener was made for.
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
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
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292446.access$5100(this$0);
        Audio292446.access$5300(this$0);
        new Audio292446_TrackInfoErrorToast(this$0).run();
    }

    Audio292446_StreamInfoListener(Audio292446 audio292446, AudioItem item)
    {
        this$0 = audio292446;
        val$item = item;
    }
}
