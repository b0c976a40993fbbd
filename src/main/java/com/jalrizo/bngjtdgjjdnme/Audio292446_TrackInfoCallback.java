package com.jalrizo.bngjtdgjjdnme;

// Referenced classes of package com.jalrizo.bngjtdgjjdnme:
//            TrackInfoCallback, TrackInfo, Audio292446, AudioItem

final class Audio292446_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio292446 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio292446.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings, so the fields are never
        // null when dialog 2 opens.
        if(trackinfo != null)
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
        // Always cleared, so nothing from an earlier item carries over.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio292446.access$4900(this$0);
        // Set only after every field is filled, just before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio292446.access$5300(this$0);
        this$0.showDialog(2);
    }

    Audio292446_TrackInfoCallback(Audio292446 audio292446, AudioItem item)
    {
        this$0 = audio292446;
        val$item = item;
    }
}
