package com.jalrizo.bngjtdgjjdnme;

final class Audio292426_TrackInfoFallback implements Runnable {
    final Audio292426 audio;
    final AudioItem item;

    Audio292426_TrackInfoFallback(Audio292426 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Same result as a track info callback with null info: empty artist, album and year. Here
     * clearPendingItem runs before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio292426.clearTrackInfoTask(this.audio);
        Audio292426.clearPendingItem(this.audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoStats = "";
        audio.trackInfoDescription = item.description;
        Audio292426.resetTrackInfoScroll(audio);
        // Set before showDialog(2), as in the track info callback.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
