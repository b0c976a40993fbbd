package com.jalrizo.bngjtdgjjdnme;

final class AudioRefreshRunnable implements Runnable {

    AudioRefreshRunnable(Audio292532 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    final Audio292532 activity;
    final AudioItem item;

    /**
     * Shows dialog 2 with only the item's title and description, clearing the other fields. Unlike
     * AudioTrackInfoCallback, clearPendingItem runs before the fields are set.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        Audio292532.clearPendingItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio292532.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
