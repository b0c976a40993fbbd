/*
 * Callback that copies one AudioItem's title and description, plus fetched artist, album and year,
 * into the Audio292522's track-info fields, then closes dialog 3 and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoLoadListener
implements TrackInfoCallback
{
	final Audio292522 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio292522 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio292522.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		Audio292522.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio292522.clearPendingItem(audio);
		audio.showDialog(2);
	}
}
