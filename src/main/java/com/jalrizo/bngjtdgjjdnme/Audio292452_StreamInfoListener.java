package com.jalrizo.bngjtdgjjdnme;

final class Audio292452_StreamInfoListener
  implements MetadataFetchTask.Listener
{
  final Audio292452 this$0;
  final AudioItem val$audioItem;

  Audio292452_StreamInfoListener(Audio292452 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$audioItem = item;
  }

  @Override
  public final void onResult(StreamInfo metadata)
  {
    this.this$0.showTrackInfo(this.val$audioItem, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    this.this$0.clearPendingTrackInfo();
    this.this$0.refreshTrackInfoDialog();
    new Audio292452_TrackInfoErrorToast(this.this$0).run();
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
