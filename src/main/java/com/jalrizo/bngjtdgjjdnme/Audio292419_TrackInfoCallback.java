package com.jalrizo.bngjtdgjjdnme;

final class Audio292419_TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio292419 audio;

    Audio292419_TrackInfoCallback(Audio292419 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    /**
     * Removes dialog 3 and rebuilds the track info fields before dialog 2 is shown.
     */
    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        audio.trackInfoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        audio.clearPendingItem();
        audio.showDialog(2);
	}
}
