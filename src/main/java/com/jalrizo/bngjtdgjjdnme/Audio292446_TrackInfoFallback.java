package com.jalrizo.bngjtdgjjdnme;

// Referenced classes of package com.jalrizo.bngjtdgjjdnme:
//            Audio292446, AudioItem

final class Audio292446_TrackInfoFallback
    implements Runnable
{

    final Audio292446 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same as the null-result path of the TrackInfoCallback, but with no lookup: only title
        // and description come from the item.
        this$0.removeDialog(3);
        Audio292446.access$5100(this$0);
        Audio292446.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio292446.access$4900(this$0);
        this$0.showingTrackInfo = true;
        // Shown after the fields and showingTrackInfo are set.
        this$0.showDialog(2);
    }

    Audio292446_TrackInfoFallback(Audio292446 audio292446, AudioItem item)
    {
        this$0 = audio292446;
        val$item = item;
    }
}
