package com.jalrizo.bngjtdgjjdnme;

final class Audio292424$18 implements Runnable
{
  final Audio292424 activity;
  final AudioItem item;

  Audio292424$18(Audio292424 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This follows the same steps as a successful lookup, but always blanks the title, artist,
    // album and comment.
    this.activity.removeDialog(3);
    Audio292424.access$5100(this.activity);
    Audio292424.access$5300(this.activity);
    this.activity.infoName = this.item.name;
    this.activity.infoTitle = "";
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio292424.access$4900(this.activity);
    this.activity.infoDialogRequested = true;
    this.activity.showDialog(2);
  }
}
