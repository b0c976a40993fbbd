/*
 * Gives dialog 2 the same contents as a null result in Audio292466_TrackInfoCallback, but no
 * TrackInfo is read at all.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292466_TrackInfoFallback
  implements Runnable
{
  final Audio292466 audio;
  final AudioItem item;

  Audio292466_TrackInfoFallback(Audio292466 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Opens dialog 2 with only this item's title and description. Every other track field is
   * blanked.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    // Unlike the callback, clearPendingItem runs here before any track field is filled.
    this.audio.clearPendingItem();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    // Set before showDialog(2), which stays the last step.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
