/*
 * Applies a TrackInfo lookup result for one AudioItem to Audio292471: dialog 3 is removed,
 * currentTask is dropped, the track fields are filled, and dialog 2 is shown.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292471_TrackInfoCallback implements TrackInfoCallback {
    final Audio292471 outer;
    final AudioItem item;

    Audio292471_TrackInfoCallback(Audio292471 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty instead of keeping a previous track's
        // values.
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before dialog 2 opens.
        this.outer.clearPendingItem();
        this.outer.showDialog(2);
    }
}
