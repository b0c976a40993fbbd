package com.jalrizo.bngjtdgjjdnme;

final class Audio292424$17 implements TrackInfoCallback
{
  final Audio292424 activity;
  final AudioItem item;

  Audio292424$17(Audio292424 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. infoDialogRequested is set before showDialog.
    this.activity.removeDialog(3);
    Audio292424.access$5100(this.activity);
    this.activity.infoName = this.item.name;
    // With no track info, the title, artist and album are blanked so values from an earlier item
    // are not shown.
    if (trackInfo != null)
    {
      this.activity.infoTitle = trackInfo.title;
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
    }
    else
    {
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio292424.access$4900(this.activity);
    this.activity.infoDialogRequested = true;
    Audio292424.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
