package com.jalrizo.bngjtdgjjdnme;

/**
 * Opens the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final Audio292447 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio292447 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    // close the "getting track info" dialog
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    // Unlike TrackInfoShowListener, this clears the pending item before filling the fields.
    owner.clearPendingItem();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    // track info dialog
    owner.showDialog(2);
  }

}
