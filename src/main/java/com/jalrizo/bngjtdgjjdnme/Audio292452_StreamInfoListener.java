/*
 * Receives a MetadataFetchTask outcome for one AudioItem. A result goes to showTrackInfo; an error
 * clears the task and pending item and runs the error toast before the code is examined.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292452_StreamInfoListener
  implements MetadataFetchTask.Listener
{
  final Audio292452 audio;
  final AudioItem audioItem;

  Audio292452_StreamInfoListener(Audio292452 audio, AudioItem item)
  {
    this.audio = audio;
    this.audioItem = item;
  }

  @Override
  public final void onResult(StreamInfo metadata)
  {
    this.audio.showTrackInfo(this.audioItem, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingItem();
    new Audio292452_TrackInfoErrorToast(this.audio).run();
    // Default returns at once; -3 and -1 fall out of the switch to store the html in lastBadHtml.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = html;
  }
}
