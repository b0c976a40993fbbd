/*
 * Handles a MetadataFetchTask outcome for one AudioItem. A result is passed with the item to
 * showTrackInfo, while an error clears the task and pending item and runs the error toast
 * directly.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292433_StreamInfoListener implements MetadataFetchTask.Listener {
  final Audio292433 audio;
  final AudioItem item;

  @Override
  public void onError(String html, int error){
    // Codes -3 and -1 keep the html in lastBadHtml; other codes leave it unchanged.
    switch(error){
    case -3:
    case -1:
      audio.lastBadHtml = html;
      break;
    default:
      break;
    }
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    audio.clearTrackInfoTask();
    audio.clearPendingItem();
    new Audio292433_TrackInfoErrorToast(audio).run();
  }

  @Override
  public void onResult(StreamInfo streamInfo){
    audio.showTrackInfo(item, streamInfo);
  }

  Audio292433_StreamInfoListener(Audio292433 audio, AudioItem item){
    super();
    this.audio = audio;
    this.item = item;
  }
}
