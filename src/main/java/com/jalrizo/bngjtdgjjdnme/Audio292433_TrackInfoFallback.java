/*
 * Opens dialog 2 for an item that has no fetched info. Only the title and description come from
 * the item, and all other fields are empty.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292433_TrackInfoFallback implements Runnable {
  final Audio292433 audio;
  final AudioItem item;

  @Override
  public void run(){
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    // Unlike the lookup callback, the pending item is cleared before the fields are filled.
    audio.clearPendingItem();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  Audio292433_TrackInfoFallback(Audio292433 audio, AudioItem item){
    super();
    this.audio = audio;
    this.item = item;
  }
}
