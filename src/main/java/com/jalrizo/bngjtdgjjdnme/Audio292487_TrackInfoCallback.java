package com.jalrizo.bngjtdgjjdnme;

/**
 * Fills in the track info for an item, using the fetched info
 * when there is any, and shows the track info dialog.
 */
final class Audio292487_TrackInfoCallback implements TrackInfoCallback {
    final Audio292487 audio;

    final AudioItem item;

    Audio292487_TrackInfoCallback(
            Audio292487 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;

        // Without fetched info, artist, album and year are blank rather than keeping values from
        // an earlier item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared here. Title and description come from the item, not the fetched info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        audio.clearPendingItem();
        audio.showDialog(2);
    }
}
