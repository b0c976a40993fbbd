package com.jalrizo.bngjtdgjjdnme;

final class AudioTrackInfoCallback implements TrackInfoCallback {

    AudioTrackInfoCallback(Audio292532 surroundingRef, AudioItem audioItem) {
        this.activity = surroundingRef;
        this.item = audioItem;
    }

    final Audio292532 activity;
    final AudioItem item;

    /**
     * A null trackInfo still shows dialog 2, with empty artist, album and year. Fields are set
     * before updateTrackInfoText so the text reflects them. Title and description always come from
     * the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopBusyIndicator();
        this.activity.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio292532.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audio292532.loadTrackInfoUI(this.activity);
        this.activity.showDialog(2);
    }
}
