package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards a track result, together with the item it was requested for, to the outer activity.
 */
final class Audio292426_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292426 outer;

    final AudioItem item;

  Audio292426_StreamInfoListener(Audio292426 activity, AudioItem audioItem)
  {
      this.outer = activity;
      this.item = audioItem;
  }
  
  @Override
  public final void onResult(StreamInfo result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. Every other code is ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.outer.lastErrorHtml = html;
      break;
    default: 
      break;
    }
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    Audio292426.access$5100(this.outer);
    Audio292426.access$5300(this.outer);
    new Audio292426_TrackInfoErrorToast(this.outer).run();
  }
}
