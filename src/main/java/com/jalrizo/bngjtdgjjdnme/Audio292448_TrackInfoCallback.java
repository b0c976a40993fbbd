/*
 * Takes the outcome of a track-info lookup for one item, copies it into the owner's trackInfo
 * fields and opens dialog 2. Title and description always come from the item, and artist, album
 * and year come from trackInfo.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292448_TrackInfoCallback
        implements TrackInfoCallback
{

    final Audio292448 audio;
    final AudioItem   item;

    Audio292448_TrackInfoCallback(Audio292448 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and every trackInfo field is set first.
        audio.removeDialog(3);
        Audio292448.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves those three fields as empty strings, so dialog 2 never shows an
        // earlier track's values.
        if (trackInfo != null)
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
        Audio292448.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio292448.clearPendingItem(audio);
        audio.showDialog(2);
    }
}
