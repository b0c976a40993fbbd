package com.jalrizo.bngjtdgjjdnme;

final class Audio292466_StreamInfoListener
  implements MetadataFetchTask.Listener
{
  final Audio292466 this$0;
  final AudioItem val$a;

  Audio292466_StreamInfoListener(Audio292466 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onResult(StreamInfo trackInfo)
  {
    this.this$0.showTrackInfo(this.val$a, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    this.this$0.dismissTrackInfoProgress();
    this.this$0.clearTrackInfoShoutcast();
    new Audio292466_TrackInfoErrorToast(this.this$0).run();
    // Only codes -1 and -3 keep the html in lastBadHtml; every other code is dropped.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = html;
  }
}
