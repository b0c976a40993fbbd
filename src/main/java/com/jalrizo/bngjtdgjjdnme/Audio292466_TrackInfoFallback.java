package com.jalrizo.bngjtdgjjdnme;

final class Audio292466_TrackInfoFallback
  implements Runnable
{
  final Audio292466 this$0;
  final AudioItem val$a;

  Audio292466_TrackInfoFallback(Audio292466 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  /**
   * Opens dialog 2 with only this item's title and description. Every other track field is
   * blanked.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissTrackInfoProgress();
    this.this$0.clearTrackInfoShoutcast();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoShowShare();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
