/*
 * Shows dialog 2 for an AudioItem when no TrackInfo is at hand: title and description come from
 * the item, and the other track fields are emptied.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292471_TrackInfoFallback implements Runnable {
    final Audio292471 outer;
    final AudioItem item;

    Audio292471_TrackInfoFallback(Audio292471 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        // The pending item is cleared before the fields are written, whereas
        // Audio292471_TrackInfoCallback clears it last.
        this.outer.clearPendingItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
