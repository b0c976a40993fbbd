/*
 * Completes a track info lookup for one audio item. After closing dialog 3 and dropping the task,
 * it copies the item's title and description and the result's artist, album and year into the
 * activity, then opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292426_TrackInfoCallback implements TrackInfoCallback {
    final Audio292426 audio;

    final AudioItem item;

  Audio292426_TrackInfoCallback(Audio292426 audio, AudioItem item)
  {
        this.audio = audio;
        this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio292426.clearTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // With null info all three fields become empty strings, and trackInfoStats is emptied either
    // way.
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
    this.audio.trackInfoStats = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio292426.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    Audio292426.clearPendingItem(this.audio);
    this.audio.showDialog(2);
  }
}
