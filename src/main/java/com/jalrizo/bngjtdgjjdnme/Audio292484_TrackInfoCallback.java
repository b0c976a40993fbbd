package com.jalrizo.bngjtdgjjdnme;

final class Audio292484_TrackInfoCallback implements TrackInfoCallback {
    final Audio292484 this$0;
    final AudioItem val$item;

    Audio292484_TrackInfoCallback(final Audio292484 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        this.this$0.removeDialog(3);
        Audio292484.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio292484.access$4900(this.this$0);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this.this$0.showingTrackInfo = true;
        Audio292484.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
