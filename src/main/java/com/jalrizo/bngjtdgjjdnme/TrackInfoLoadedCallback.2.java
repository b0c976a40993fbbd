package com.jalrizo.bngjtdgjjdnme;

/**
 * Overwrites every track info field before refreshing views, so nothing from the previously shown
 * item remains. A null trackInfo gives blank artist, album and year; Shoutcast is always blank
 * here.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio292429 host;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio292429 host, AudioItem item) {
        super();
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.host.removeDialog(3);
        this.host.prepareTrackInfo();
        this.host.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.host.trackInfoArtist = trackInfo.artist;
            this.host.trackInfoAlbum = trackInfo.album;
            this.host.trackInfoYear = trackInfo.year;
        }
        else {
            this.host.trackInfoArtist = "";
            this.host.trackInfoAlbum = "";
            this.host.trackInfoYear = "";
        }

        this.host.trackInfoShoutcast = "";
        this.host.trackInfoDescription = 	this.item.description;
        this.host.refreshTrackInfoViews();
        this.host.showingTrackInfo = true;
        this.host.hideTrackInfoLoading();
        this.host.showDialog(2);
    }
}
