package com.jalrizo.bngjtdgjjdnme;

final class Audio292450_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292450 this$0;
    final AudioItem val$item;

    Audio292450_StreamInfoListener(Audio292450 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamInfo trackresult)
    {
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch(i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;

        default:
            break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        new Audio292450_TrackInfoErrorToast(this$0).run();
    }
}
