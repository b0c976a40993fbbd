package com.jalrizo.bngjtdgjjdnme;

final class Audio292450_TrackInfoFallback
    implements Runnable
{

    final Audio292450 this$0;
    final AudioItem val$item;

    Audio292450_TrackInfoFallback(Audio292450 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available. Only the item's title and description are shown,
        // and every other field is blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
