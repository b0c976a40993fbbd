package com.jalrizo.bngjtdgjjdnme;

final class TrackInfoShowListener implements TrackInfoCallback {
  final Audio292447 owner;
  final AudioItem item;

  TrackInfoShowListener(Audio292447 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // close the "getting track info" dialog
    owner.removeDialog(3);
    // This listener and ShowTrackInfoRunnable fill the same fields and open dialog 2; each calls
    // clearTrackInfoTask first.
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with artist, album and year blank.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.clearPendingItem();
    // track info dialog
    owner.showDialog(2);
  }

}
