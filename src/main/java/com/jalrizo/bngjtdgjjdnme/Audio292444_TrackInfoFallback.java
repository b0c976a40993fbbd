package com.jalrizo.bngjtdgjjdnme;

final class Audio292444_TrackInfoFallback implements Runnable {
    final Audio292444 audio;
    final AudioItem item;

    Audio292444_TrackInfoFallback(Audio292444 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        audio.removeDialog(3);
        Audio292444.clearTrackInfoTask(audio);

        // The pending item goes before the fields are filled, unlike the path with track info.
        Audio292444.clearPendingItem(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio292444.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
    }
}
