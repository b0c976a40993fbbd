/*
 * Handles a finished track-info lookup for one item by filling the owner's trackInfo fields and
 * showing dialog 2. Title and description always come from the item, and artist, album and year
 * come from trackInfo.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292433_TrackInfoCallback implements TrackInfoCallback {
  final Audio292433 audio;
  final AudioItem item;

  @Override
  public void onTrackInfo(TrackInfo trackInfo){
    // Dialog 3 is dropped and the lookup task cleared before dialog 2 is filled and shown.
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with those three fields blank rather than null.
    if(trackInfo != null){
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }else{
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.clearPendingItem();
    audio.showDialog(2);
  }

  Audio292433_TrackInfoCallback(Audio292433 audio, AudioItem item){
    super();
    this.audio = audio;
    this.item = item;
  }
}
