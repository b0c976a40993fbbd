/*
 * Finishes an Audio292466 track info lookup: closes dialog 3, ends the task, and copies the item's
 * title and description plus any artist, album and year into the activity's track fields. It then
 * opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292466_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio292466 audio;
  final AudioItem item;

  Audio292466_TrackInfoCallback(Audio292466 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2. Artist, album and year are blanked so values from an
    // earlier item do not remain.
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
    // This path never fills it, so it is reset on every call.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    // Runs after the fields are set; the fallback clears the pending item before setting them.
    this.audio.clearPendingItem();
    this.audio.showDialog(2);
  }
}
