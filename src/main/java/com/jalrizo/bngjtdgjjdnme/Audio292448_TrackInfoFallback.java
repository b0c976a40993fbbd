/*
 * Shows dialog 2 for an item when no track info was fetched. The item gives the title and
 * description, and artist, album, year and shoutcast are blanked.
 */
package com.jalrizo.bngjtdgjjdnme;

final class                 Audio292448_TrackInfoFallback
implements Runnable
{
    final Audio292448        audio;
    final AudioItem          item;
    
    Audio292448_TrackInfoFallback(Audio292448 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio292448.clearTrackInfoTask(audio);
        Audio292448.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio292448.resetTrackInfoScroll(audio);
        // Set once every field is filled, just before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
