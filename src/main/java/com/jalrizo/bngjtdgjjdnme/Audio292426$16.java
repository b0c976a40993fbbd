package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards a track result, together with the item it was requested for, to the outer activity.
 */
final class Audio292426$16 implements TrackCallbacks.ResultListener {
    final Audio292426 outer;

    final AudioItem item;

  Audio292426$16(Audio292426 activity, AudioItem audioItem)
  {
      this.outer = activity;
      this.item = audioItem;
  }
  
  @Override
  public final void onTrackResult(TrackResult result)
  {
    Audio292426.access$3100(this.outer, this.item, result);
  }
  
  @Override
  public final void onStatus(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. Every other code is ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.outer.trackHtml = html;
      break;
    default: 
      break;
    }
  }
}
