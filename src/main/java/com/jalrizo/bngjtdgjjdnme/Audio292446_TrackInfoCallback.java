/*
 * Turns a TrackInfo result into the Audio292446 track-info fields. It removes dialog 3, clears the
 * task, takes title and description from the item and artist, album and year from the result,
 * blanks shoutcast, then opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292446_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio292446 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio292446.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null result sets those three fields to empty strings, as the fallback path does.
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
        Audio292446.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The pending item is cleared only after showingTrackInfo has been set to true.
        Audio292446.clearPendingItem(audio);
        audio.showDialog(2);
    }

    Audio292446_TrackInfoCallback(Audio292446 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
