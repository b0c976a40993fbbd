/*
 * Receives the outcome of a metadata fetch for one audio item, passing a result to the activity's
 * showTrackInfo and ending the lookup on an error.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292426_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292426 audio;

    final AudioItem item;

  Audio292426_StreamInfoListener(Audio292426 audio, AudioItem item)
  {
      this.audio = audio;
      this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo result)
  {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the returned HTML; any other code leaves lastErrorHtml as it
    // was.
    switch (code)
    {
    case -3:
    case -1:
      this.audio.lastErrorHtml = html;
      break;
    default: 
      break;
    }
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    Audio292426.clearTrackInfoTask(this.audio);
    Audio292426.clearPendingItem(this.audio);
    new Audio292426_TrackInfoErrorToast(this.audio).run();
  }
}
