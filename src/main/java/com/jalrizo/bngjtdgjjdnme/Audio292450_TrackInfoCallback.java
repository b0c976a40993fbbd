/*
 * Fills the Audio292450 track-info fields from a TrackInfo result: title and description come from
 * the item, and artist, album and year from the result. Shoutcast stays empty; dialog 3 is removed
 * first and dialog 2 is opened last.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292450_TrackInfoCallback implements TrackInfoCallback {
    final Audio292450 audio;
    final AudioItem item;

    Audio292450_TrackInfoCallback(Audio292450 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null result sets those three fields to empty strings instead.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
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
        audio.showDialog(2);
    }
}
