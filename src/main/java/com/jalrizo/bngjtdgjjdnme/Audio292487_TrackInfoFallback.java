package com.jalrizo.bngjtdgjjdnme;

/**
 * Shows the track info dialog for an item with only its own
 * title and description.
 */
final class Audio292487_TrackInfoFallback implements Runnable {
    final Audio292487 audio;

    final AudioItem item;

    Audio292487_TrackInfoFallback(
            Audio292487 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // Unlike the fetched-info path, clearPendingItem runs here before the fields are set.
        // Artist, album, year and shoutcast are always blank.
        audio.clearPendingItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
