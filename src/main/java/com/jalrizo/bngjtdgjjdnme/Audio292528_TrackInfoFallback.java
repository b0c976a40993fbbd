/*
 * Shows dialog 2 for an item with no fetched info. Only the item's title and description are
 * filled, the other fields are blanked, and scrollY starts from 0 after dialog 3, metadataTask and
 * pendingItem are cleared.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292528_TrackInfoFallback implements Runnable {final Audio292528 outer;

final AudioItem item;

@Override
public final void run() {
    outer.removeDialog(3);
    outer.metadataTask = null;
    outer.pendingItem = null;
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.scrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}

Audio292528_TrackInfoFallback(Audio292528 audio, AudioItem item) {
	outer = audio;
    this.item = item;
}
}
