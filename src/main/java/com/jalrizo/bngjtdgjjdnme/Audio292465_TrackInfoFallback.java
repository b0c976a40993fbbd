package com.jalrizo.bngjtdgjjdnme;

final class Audio292465_TrackInfoFallback implements Runnable {
  final Audio292465 this$0;
  
  final AudioItem val$item;
  
  Audio292465_TrackInfoFallback(Audio292465 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Used when no track info is available. It shows the item's own title and description and
    // blanks the other fields, so earlier values do not remain.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoTask();
    this.this$0.clearPendingItem();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
