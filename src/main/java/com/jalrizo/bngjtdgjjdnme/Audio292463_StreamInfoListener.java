package com.jalrizo.bngjtdgjjdnme;

final class Audio292463_StreamInfoListener implements MetadataFetchTask.Listener {
   final AudioItem item;
   final Audio292463 activity;

   Audio292463_StreamInfoListener(final Audio292463 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(final StreamInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(final String errorMessage, final int error) {
      // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
      Audio292463.clearTrackInfoTask(this.activity);
      Audio292463.clearPendingItem(this.activity);
      new Audio292463_TrackInfoErrorToast(this.activity).run();
      // Only -1 and -3 record errorMessage in lastBadHtml. Any other code is ignored.
      switch(error) {
      case -1:
      case -3:
         this.activity.lastBadHtml = errorMessage;
         return;
      default:
      }
   }
}
