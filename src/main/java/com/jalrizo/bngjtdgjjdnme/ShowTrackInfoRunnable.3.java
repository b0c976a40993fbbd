package com.jalrizo.bngjtdgjjdnme;

final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio292522 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio292522 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio292522.resetTrackInfo(audio);
		Audio292522.refreshTrackInfoViews(audio);
		// Shows only title and description; the other fields are blanked before dialog 2 opens.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio292522.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
