/*
 * Turns a TrackInfo result into the owner's track-info fields, with title and description from the
 * item and artist, album and year from the result. It then clears the task and pending item and
 * opens the dialog.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292449_TrackInfoCallback implements TrackInfoCallback
{
	final Audio292449	owner;
 final AudioItem		item;

	Audio292449_TrackInfoCallback(
		Audio292449	owner, AudioItem item)
	{
		this.owner	= owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// 3: track-info progress dialog, 2: track info dialog
		owner.removeDialog(3);

		Audio292449.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;

		// With a null result the three tag fields become empty strings.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio292449.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;

		Audio292449.clearPendingItem(owner);

		owner.showDialog(2);
	}
}
