package com.jalrizo.bngjtdgjjdnme;

final class Audio292426_TrackInfoCallback implements TrackInfoCallback {
    final Audio292426 outer;

    final AudioItem item;

  Audio292426_TrackInfoCallback(Audio292426 activity, AudioItem audioItem)
  {
        this.outer = activity;
        this.item = audioItem;
  }
  
  /**
   * Closes dialog 3, fills the track info fields, then opens dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio292426.access$5100(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // With no info, the fields are set to empty strings rather than keeping values from an earlier
    // track.
    if (trackInfo != null)
    {
        this.outer.trackInfoArtist = trackInfo.artist;
        this.outer.trackInfoAlbum = trackInfo.album;
        this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoStats = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio292426.access$4900(this.outer);
    // Set before showDialog(2) so the flag is already true when the dialog is created.
    this.outer.showingTrackInfo = true;
    Audio292426.access$5300(this.outer);
    this.outer.showDialog(2);
  }
}
