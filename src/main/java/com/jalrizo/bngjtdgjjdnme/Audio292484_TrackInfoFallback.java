/*
 * Opens dialog 2 on Audio292484 for an AudioItem without metadata, filling only title and
 * description from the item.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292484_TrackInfoFallback implements Runnable {
    final Audio292484 audio;
    final AudioItem item;

    Audio292484_TrackInfoFallback(final Audio292484 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio292484.clearTrackInfoTask(audio);
        // Unlike Audio292484_TrackInfoCallback, this clears the pending item before writing the
        // fields, and it empties artist, album and year unconditionally.
        Audio292484.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio292484.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
