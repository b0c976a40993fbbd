/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes to showTrackInfo; an error
 * clears the task and pending item through static helpers and runs the error toast before the code
 * is checked.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292460_StreamInfoListener implements MetadataFetchTask.Listener
{
  final Audio292460 activity;
  final AudioItem item;

  Audio292460_StreamInfoListener(Audio292460 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo res)
  {
    activity.showTrackInfo(item, res);
  }

  @Override
  public final void onError(String desc, int errorCode)
  {
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    Audio292460.clearTrackInfoTask(this.activity);
    Audio292460.clearPendingItem(this.activity);
    new Audio292460_TrackInfoErrorToast(this.activity).run();
    // -3 and -1 store desc in lastBadHtml; the empty default ends the switch for every other code.
    switch (errorCode) {
    case -3:
    case -1:
      this.activity.lastBadHtml = desc;
    default:
    }
  }
}
