package com.jalrizo.bngjtdgjjdnme;

final class Audio292465_TrackInfoCallback implements TrackInfoCallback {
  final Audio292465 this$0;
  
  final AudioItem val$item;
  
  Audio292465_TrackInfoCallback(Audio292465 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoTask();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no track info, the fields are blanked so values from a previously shown item do not
    // linger. Title and description always come from the item.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    // Set before showDialog(2), which is the last step.
    this.this$0.showingTrackInfo = true;
    this.this$0.clearPendingItem();
    this.this$0.showDialog(2);
  }
}
