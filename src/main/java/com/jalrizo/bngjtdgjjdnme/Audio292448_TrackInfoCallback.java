package com.jalrizo.bngjtdgjjdnme;

final class Audio292448_TrackInfoCallback
        implements TrackInfoCallback
{

    final Audio292448 this$0;
    final AudioItem   val$item;

    Audio292448_TrackInfoCallback(Audio292448 audio292448, AudioItem audioitem)
    {
        this$0 = audio292448;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and every trackInfo field is set first.
        this$0.removeDialog(3);
        Audio292448.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio292448.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio292448.access$5300(this$0);
        this$0.showDialog(2);
    }
}
