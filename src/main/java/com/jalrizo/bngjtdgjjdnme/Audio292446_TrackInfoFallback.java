/*
 * Runnable that shows track info for the item without tag data. It removes dialog 3, clears the
 * task and pending item, copies title and description, blanks the other fields and opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292446_TrackInfoFallback
    implements Runnable
{

    final Audio292446 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio292446.clearTrackInfoTask(audio);
        // Unlike the callback path, the pending item is cleared before any field is set.
        Audio292446.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio292446.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio292446_TrackInfoFallback(Audio292446 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
