/*
 * Runnable that shows track info from the item alone. After removing dialog 3 and clearing the
 * task and pending item, it copies title and description, empties the other four fields and opens
 * dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292449_TrackInfoFallback implements Runnable
{
	final Audio292449	owner;
	final AudioItem		item;

	Audio292449_TrackInfoFallback(Audio292449 _owner, AudioItem _item)
	{
		owner	= _owner;
		item	= _item;
	}

	@Override
	public final void run()
	{
		// 3: track-info progress dialog, 2: track info dialog
		owner.removeDialog(3);
		Audio292449.clearTrackInfoTask(owner);
		Audio292449.clearPendingItem(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio292449.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
