package com.jalrizo.bngjtdgjjdnme;

final class Audio292463_TrackInfoFallback implements Runnable {
   final AudioItem item;
   final Audio292463 activity;

   Audio292463_TrackInfoFallback(final Audio292463 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fallback display with only the item's title and description and every other field blank.
    * Unlike the callback in Audio292463_TrackInfoCallback, clearPendingItem runs here before the fields are
    * set.
    */
   public final void run() {
      this.activity.removeDialog(3);
      Audio292463.clearTrackInfoTask(this.activity);
      Audio292463.clearPendingItem(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio292463.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
