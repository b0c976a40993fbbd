/*
 * Receives the TrackInfo for one AudioItem, fills Audio292463's track info fields and then
 * replaces dialog 3 with dialog 2. Title and description come from the item, and artist, album and
 * year come from the result.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292463_TrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Audio292463 activity;

   Audio292463_TrackInfoCallback(final Audio292463 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
      this.activity.removeDialog(3);
      Audio292463.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // With no result, those three fields become empty instead of keeping the previous track's
      // values.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio292463.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audio292463.clearPendingItem(this.activity);
      this.activity.showDialog(2);
   }
}
