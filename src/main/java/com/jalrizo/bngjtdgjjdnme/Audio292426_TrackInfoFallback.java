package com.jalrizo.bngjtdgjjdnme;

final class Audio292426_TrackInfoFallback implements Runnable {
    final Audio292426 outer;
    final AudioItem item;

    Audio292426_TrackInfoFallback(Audio292426 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Same result as a track info callback with null info: empty artist, album and year. Here
     * access$5300 runs before the fields are filled.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio292426.access$5100(this.outer);
        Audio292426.access$5300(this.outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoStats = "";
        outer.trackInfoDescription = item.description;
        Audio292426.access$4900(outer);
        // Set before showDialog(2), as in the track info callback.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
