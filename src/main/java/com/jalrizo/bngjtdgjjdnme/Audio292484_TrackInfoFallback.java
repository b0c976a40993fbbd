package com.jalrizo.bngjtdgjjdnme;

final class Audio292484_TrackInfoFallback implements Runnable {
    final Audio292484 this$0;
    final AudioItem val$item;

    Audio292484_TrackInfoFallback(final Audio292484 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio292484.access$5100(this.this$0);
        Audio292484.access$5300(this.this$0);
        // Only title and description are available here; every other field is emptied so no
        // earlier track's values remain.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio292484.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
