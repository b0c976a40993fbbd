package com.jalrizo.bngjtdgjjdnme;

final class Audio292463$16 implements MetadataFetchTask.Listener {
   final AudioItem item;
   final Audio292463 activity;

   Audio292463$16(final Audio292463 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onSuccess(final TrackInfo2 info) {
      Audio292463.showTrackInfo(this.activity, this.item, info);
   }

   @Override
   public final void onFailure(final String traceId, final int error) {
      // Only -1 and -3 record traceId in lastInfoKey. Any other code is ignored.
      switch(error) {
      case -1:
      case -3:
         this.activity.lastInfoKey = traceId;
         return;
      default:
      }
   }
}
