/*
 * Shows dialog 2 for one AudioItem when no lookup result exists. Only the item's title and
 * description are kept and the other fields are blanked, after dialog 3, the task and the pending
 * item are cleared.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292465_TrackInfoFallback implements Runnable {
  final Audio292465 audio;
  
  final AudioItem item;
  
  Audio292465_TrackInfoFallback(Audio292465 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingItem();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
