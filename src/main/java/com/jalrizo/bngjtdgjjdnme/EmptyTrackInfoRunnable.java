/*
 * Shows the track-info dialog for an item with no fetched metadata. It removes dialog 3, clears
 * the pending lookup on audio, fills the title and description from the item, blanks every other
 * field, resets the scroll and shows dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio292488 audio;
	final AudioItem audioItem;

	EmptyTrackInfoRunnable(final Audio292488 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio292488.clearTrackInfoTask(audio);
		Audio292488.clearPendingItem(audio);
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		Audio292488.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
