package com.jalrizo.bngjtdgjjdnme;

final class Audio292465_StreamInfoListener implements MetadataFetchTask.Listener {
  final Audio292465 this$0;
  
  final AudioItem val$item;
  
  Audio292465_StreamInfoListener(Audio292465 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo) {
    // Passes the item this listener was created for, together with the fetched info, to the
    // activity.
    this.this$0.showTrackInfo(this.val$item, streamInfo);
  }
  
  @Override
  public final void onError(String errMsg, int statusCode) {
    // Only codes -1 and -3 keep errMsg in lastBadHtml; other codes are ignored.
    switch (statusCode) {
      case -1:
      case -3:
        this.this$0.lastBadHtml = errMsg;
        break;
    } 
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    this.this$0.clearTrackInfoTask();
    this.this$0.clearPendingItem();
    new Audio292465_TrackInfoErrorToast(this.this$0).run();
  }
}
