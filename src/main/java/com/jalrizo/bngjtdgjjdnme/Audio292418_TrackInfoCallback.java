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
     * Removes the getting-track-info dialog and rebuilds the track info fields before the track
     * info dialog is shown.
     */
    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        audio.removeDialog(Audio292418.DIALOG_GETTING_TRACK_INFO);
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
        audio.showDialog(Audio292418.DIALOG_TRACK_INFO);
	}
}
