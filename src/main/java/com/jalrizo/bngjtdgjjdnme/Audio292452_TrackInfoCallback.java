/*
 * Fills the Audio292452 track-info fields from a TrackInfo result: title and description from the
 * item, artist, album and year from the result, and shoutcast empty. Dialog 3 is removed first and
 * dialog 2 opened last.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292452_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio292452 audio;
  final AudioItem audioItem;

  Audio292452_TrackInfoCallback(Audio292452 audio, AudioItem item)
  {
    this.audio = audio;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.trackInfoTitle = this.audioItem.title;
    // A null result sets the three tag fields to empty strings.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.audioItem.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.clearPendingItem();
    this.audio.showDialog(2);
  }
}
