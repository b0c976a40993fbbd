package com.jalrizo.bngjtdgjjdnme;

final class Audio292450$16 implements TrackCallbacks.ResultListener {
    final Audio292450 this$0;
    final AudioItem val$item;

    Audio292450$16(Audio292450 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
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
    }
}
