package com.jalrizo.bngjtdgjjdnme;

final class Audio292444_TrackInfoCallback implements TrackInfoCallback {
    final Audio292444 audio;
    final AudioItem item;

    Audio292444_TrackInfoCallback(Audio292444 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: loading dialog
        audio.removeDialog(3);
        Audio292444.clearTrackInfoTask(audio);

        audio.trackInfoTitle = item.title;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Always cleared, because this path supplies no shoutcast data.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The fields are filled before the scroll is reset. The pending item is cleared after
        // showingTrackInfo is set.
        Audio292444.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio292444.clearPendingItem(audio);
        // 2: track info dialog
        audio.showDialog(2);
    }
}
