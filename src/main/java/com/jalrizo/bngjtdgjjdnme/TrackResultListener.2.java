package com.jalrizo.bngjtdgjjdnme;

final class TrackResultListener implements TrackResultLoader.ResultListener {
  final Audio292447 owner;
  final AudioItem item;

  TrackResultListener(Audio292447 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackResult result) {
    owner.updateTrackInfoDescription(item, result);
  }

  /**
   * Only statuses -3 and -1 record the url as lastBadHtml; all others are ignored.
   */
  @Override
  public final void onStatus(String url, final int status) {
    switch (status) {
      case -3:
      case -1:
        owner.lastBadHtml = url;
        break;
    }
  }

}
