package com.jalrizo.bngjtdgjjdnme;

final class Audio292424_TrackInfoFallback implements Runnable
{
  final Audio292424 activity;
  final AudioItem item;

  Audio292424_TrackInfoFallback(Audio292424 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This follows the same steps as a successful lookup, but always blanks the artist, album,
    // year and stream status.
    this.activity.removeDialog(3);
    Audio292424.clearTrackInfoTask(this.activity);
    Audio292424.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio292424.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
