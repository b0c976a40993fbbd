/*
 * Runnable that shows track info from the item alone. It removes dialog 3, clears the task and
 * pending item, copies title and description, sets artist, album, year and shoutcast to empty,
 * then opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292451_TrackInfoFallback implements Runnable {

    final Audio292451 owner;
    final AudioItem item;
    Audio292451_TrackInfoFallback(Audio292451 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
