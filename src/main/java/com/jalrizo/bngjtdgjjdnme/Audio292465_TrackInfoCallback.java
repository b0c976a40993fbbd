/*
 * Receives the TrackInfo for one AudioItem, fills Audio292465's track info fields from the item
 * and the result, and then replaces dialog 3 with dialog 2. The shoutcast text is always cleared.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292465_TrackInfoCallback implements TrackInfoCallback {
  final Audio292465 audio;
  
  final AudioItem item;
  
  Audio292465_TrackInfoCallback(Audio292465 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so an earlier track's values are not shown.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.clearPendingItem();
    this.audio.showDialog(2);
  }
}
