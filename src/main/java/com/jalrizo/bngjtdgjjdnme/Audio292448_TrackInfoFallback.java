package com.jalrizo.bngjtdgjjdnme;

final class                 Audio292448_TrackInfoFallback
implements Runnable
{
    final Audio292448        this$0;
    final AudioItem          val$item;
    
    Audio292448_TrackInfoFallback(Audio292448 audio292448, AudioItem audioitem)
    {
        this$0 = audio292448;
        val$item = audioitem;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio292448.access$5100(this$0);
        Audio292448.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio292448.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
