/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio292465. A result goes to
 * showTrackInfo, and an error clears the task and pending item and then shows the error toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292465_StreamInfoListener implements MetadataFetchTask.Listener {
  final Audio292465 audio;
  
  final AudioItem item;
  
  Audio292465_StreamInfoListener(Audio292465 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo) {
    this.audio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String errMsg, int statusCode) {
    // Types -1 and -3 store errMsg in lastBadHtml first. Every type then ends the lookup.
    switch (statusCode) {
      case -1:
      case -3:
        this.audio.lastBadHtml = errMsg;
        break;
    } 
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    this.audio.clearTrackInfoTask();
    this.audio.clearPendingItem();
    new Audio292465_TrackInfoErrorToast(this.audio).run();
  }
}
