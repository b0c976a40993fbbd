/*
 * Receives the outcome of a track info lookup for one AudioItem, fills the activity's track info
 * fields and then removes dialog 3 and shows dialog 2. The title and description always come from
 * the item, and artist, album and year come from the TrackInfo.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292460_TrackInfoCallback implements TrackInfoCallback
{
  final Audio292460 activity;
  final AudioItem item;

  Audio292460_TrackInfoCallback(Audio292460 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio292460.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks these three fields, so values from an earlier track do not show.
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio292460.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio292460.clearPendingItem(this.activity);
    this.activity.showDialog(2);
  }
}
