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
        Audio292444.dismissLoadingState(audio);

        // Reset here comes before the fields are filled, unlike the path with track info.
        Audio292444.resetTrackInfoView(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio292444.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
    }
}
