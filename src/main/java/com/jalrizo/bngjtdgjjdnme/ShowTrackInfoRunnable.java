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
    owner.cancelShowTrackInfoRunnable();
    // Unlike TrackInfoShowListener, this sends the message before filling and saving the fields.
    owner.sendShowTrackInfoMessage();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.saveTrackInfoState();
    owner.showingTrackInfo = true;
    // track info dialog
    owner.showDialog(2);
  }

}
