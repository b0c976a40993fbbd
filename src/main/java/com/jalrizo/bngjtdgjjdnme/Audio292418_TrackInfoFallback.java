package com.jalrizo.bngjtdgjjdnme;

final class Audio292418_TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audio292418 audio;

    Audio292418_TrackInfoFallback(Audio292418 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Reaches the same fields and dialogs as a null trackInfo callback, but creates the stop popup
     * before the fields are set.
     */
    @Override
	public final void run()
	{
        audio.removeDialog(Audio292418.DIALOG_GETTING_TRACK_INFO);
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
        audio.showDialog(Audio292418.DIALOG_TRACK_INFO);
	}
}
