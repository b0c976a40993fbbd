package com.jalrizo.bngjtdgjjdnme;

final class AudioTrackInfoCallback implements TrackInfoCallback {

    AudioTrackInfoCallback(Audio292532 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    final Audio292532 activity;
    final AudioItem item;

    /**
     * A null trackInfo still shows dialog 2, with empty artist, album and year. Fields are set
     * before the scroll is reset and the dialog shown. Title and description always come from
     * the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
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
        Audio292532.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio292532.clearPendingItem(this.activity);
        this.activity.showDialog(2);
    }
}
