/*
 * Copies a TrackInfo lookup result and the captured AudioItem into Audio292484's track fields,
 * then closes dialog 3 and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292484_TrackInfoCallback implements TrackInfoCallback {
    final Audio292484 audio;
    final AudioItem item;

    Audio292484_TrackInfoCallback(final Audio292484 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio292484.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo empties artist, album and year rather than leaving stale values behind.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is emptied on every call, and the description always comes from the item,
        // never from trackInfo.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio292484.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio292484.clearPendingItem(audio);
        audio.showDialog(2);
    }
}
