/*
 * Runs when a track info lookup for one audio item finishes: it closes dialog 3, drops the lookup
 * task, fills the activity's track info fields and opens dialog 2. Title and description come from
 * the item, artist, album and year come from the result, and the Shoutcast text is always emptied.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292424_TrackInfoCallback implements TrackInfoCallback
{
  final Audio292424 activity;
  final AudioItem item;

  Audio292424_TrackInfoCallback(Audio292424 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio292424.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, the artist, album and year are blanked so values from an earlier item
    // are not shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio292424.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio292424.clearPendingItem(this.activity);
    // Every track info field is assigned before this call, so anything the dialog reads from them
    // already holds this item's values.
    this.activity.showDialog(2);
  }
}
