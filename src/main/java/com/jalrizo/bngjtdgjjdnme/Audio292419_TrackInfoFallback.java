package com.jalrizo.bngjtdgjjdnme;

final class Audio292419_TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audio292419 audio;

    Audio292419_TrackInfoFallback(Audio292419 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Reaches the same fields and dialogs as a null trackInfo callback, but clears the pending item
     * before the fields are set.
     */
    @Override
	public final void run()
	{
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearPendingItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
