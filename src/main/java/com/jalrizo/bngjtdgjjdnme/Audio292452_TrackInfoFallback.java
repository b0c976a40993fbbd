/*
 * Runnable that shows track info without tag data. It removes dialog 3 and clears the task and
 * pending item before setting any field, copies title and description, empties the remaining four,
 * then opens dialog 2.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292452_TrackInfoFallback
  implements Runnable
{
  final Audio292452 audio;
  final AudioItem audioItem;

  Audio292452_TrackInfoFallback(Audio292452 audio, AudioItem item)
  {
    this.audio = audio;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingItem();
    this.audio.trackInfoTitle = this.audioItem.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.audioItem.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
