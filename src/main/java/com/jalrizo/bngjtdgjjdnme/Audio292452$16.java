package com.jalrizo.bngjtdgjjdnme;

final class Audio292452$16
  implements MetadataFetchTask.Listener
{
  final Audio292452 this$0;
  final AudioItem val$audioItem;

  Audio292452$16(Audio292452 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$audioItem = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.this$0.showTrackInfo(this.val$audioItem, metadata);
  }

  @Override
  public final void onFailure(String html, int code)
  {
    // Only codes -1 and -3 keep the failing HTML; every other code is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = html;
  }
}
