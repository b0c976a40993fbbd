/*
 * Receives the outcome of a metadata fetch for one audio item: a result goes to the activity's
 * track info display with that item, and an error ends the lookup.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292424_StreamInfoListener implements MetadataFetchTask.Listener
{
  final Audio292424 activity;
  final AudioItem item;

  Audio292424_StreamInfoListener(Audio292424 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    Audio292424.clearTrackInfoTask(this.activity);
    Audio292424.clearPendingItem(this.activity);
    new Audio292424_TrackInfoErrorToast(this.activity).run();
    // Only codes -3 and -1 reach the store of the message below; any other code returns, leaving
    // lastBadHtml as it was.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = message;
  }
}
