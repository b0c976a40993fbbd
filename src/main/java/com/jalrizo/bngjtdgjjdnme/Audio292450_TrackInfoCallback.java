package com.jalrizo.bngjtdgjjdnme;

final class Audio292450_TrackInfoCallback implements TrackInfoCallback {
    final Audio292450 this$0;
    final AudioItem val$item;

    Audio292450_TrackInfoCallback(Audio292450 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so that values from an earlier track do not
        // linger.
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        // The fields and views are filled in before showDialog(2), so the dialog opens with
        // current values.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
