/*
 * Runnable that shows track info without tag data. It removes dialog 3 and clears the task and
 * pending item first, then sets title and description from the item, empties artist, album, year
 * and shoutcast, and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292450_TrackInfoFallback
    implements Runnable
{

    final Audio292450 audio;
    final AudioItem item;

    Audio292450_TrackInfoFallback(Audio292450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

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
