package com.jalrizo.bngjtdgjjdnme;

final class Audio292418_TrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio292418 audio;

    Audio292418_TrackInfoCallback(Audio292418 audio, AudioItem item)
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
        audio.createProgressView();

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

        audio.buildStreamTicks();

        audio.showingTrackInfo = true;
        audio.createTrackInfoStopPopup();
        audio.showDialog(2);
	}
}
