/*
 * Fills the owner's track-info fields from a TrackInfo result, title and description from the item
 * and artist, album and year from the result. This happens after removing dialog 3 and clearing
 * the task, and dialog 2 is then opened.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292451_TrackInfoCallback implements TrackInfoCallback {

    final Audio292451 owner;
    final AudioItem item;
    Audio292451_TrackInfoCallback(Audio292451 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result leaves those three fields as empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }
}
