/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio292466. A result goes to
 * showTrackInfo, and an error ends the lookup and shows the toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292466_StreamInfoListener
  implements MetadataFetchTask.Listener
{
  final Audio292466 audio;
  final AudioItem item;

  Audio292466_StreamInfoListener(Audio292466 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo trackInfo)
  {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingItem();
    new Audio292466_TrackInfoErrorToast(this.audio).run();
    // The default branch returns at once, so only -3 and -1 reach the line that stores html in
    // lastBadHtml, and they reach it after the toast.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = html;
  }
}
