package com.jalrizo.bngjtdgjjdnme;

final class Audio292452_TrackInfoFallback
  implements Runnable
{
  final Audio292452 this$0;
  final AudioItem val$audioItem;

  Audio292452_TrackInfoFallback(Audio292452 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$audioItem = item;
  }

  @Override
  public final void run()
  {
    // This shows the dialog with only the item's own title and description; the other fields are
    // cleared.
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.refreshTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
