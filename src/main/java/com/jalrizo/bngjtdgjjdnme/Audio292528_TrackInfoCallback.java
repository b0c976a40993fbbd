/*
 * Applies a finished track-info lookup by writing the outer instance's fields directly. It clears
 * metadataTask and pendingItem, fills title and description from the item, and sets scrollY to 0
 * before dialog 2 shows.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292528_TrackInfoCallback implements TrackInfoCallback {final Audio292528 outer;

final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.metadataTask = null;
    outer.trackTitle = item.title;
    // A null result leaves artist, album and year as empty strings.
    if (trackInfo != null) {
    	outer.trackArtist = trackInfo.artist;
        outer.trackAlbum = trackInfo.album;
        outer.trackYear = trackInfo.year;
    } else {
    	outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.scrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
}

Audio292528_TrackInfoCallback(Audio292528 audio, AudioItem item) {
	outer = audio;
	this.item = item;
}
}
