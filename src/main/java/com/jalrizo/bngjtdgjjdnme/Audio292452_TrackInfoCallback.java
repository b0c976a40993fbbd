package com.jalrizo.bngjtdgjjdnme;

final class Audio292452_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio292452 this$0;
  final AudioItem val$audioItem;

  Audio292452_TrackInfoCallback(Audio292452 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and any pending lookup cleared before the results are shown in dialog 2.
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // With no track info, the artist, album and year fall back to empty strings so earlier values
    // are not left showing.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    // All fields are set before the views are updated, so they show this track's values.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
