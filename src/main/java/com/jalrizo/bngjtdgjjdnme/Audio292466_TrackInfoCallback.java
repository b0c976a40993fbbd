package com.jalrizo.bngjtdgjjdnme;

final class Audio292466_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio292466 this$0;
  final AudioItem val$a;

  Audio292466_TrackInfoCallback(Audio292466 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissTrackInfoProgress();
    this.this$0.trackInfoTitle = this.val$a.title;
    // A null result still opens dialog 2. Artist, album and year are blanked so values from an
    // earlier item do not remain.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoShowShare();
    this.this$0.showingTrackInfo = true;
    this.this$0.clearTrackInfoShoutcast();
    this.this$0.showDialog(2);
  }
}
