/*
 * Fills the activity's track info fields for one AudioItem when no lookup result is available.
 * Only the item's title and description are kept, the other fields are set blank, and dialog 3
 * gives way to dialog 2. Being a Runnable, it can be posted to a handler instead of run inline.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292460_TrackInfoFallback implements Runnable
{
  final Audio292460 activity;
  final AudioItem item;

  Audio292460_TrackInfoFallback(Audio292460 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio292460.clearTrackInfoTask(this.activity);
    Audio292460.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio292460.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
