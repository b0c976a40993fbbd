/*
 * Removes dialog 3 on the activity and shows the long unable_to_get_track_info toast. The stream
 * listener runs it when a lookup fails.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292463_TrackInfoErrorToast implements Runnable {
   final Audio292463 activity;

   Audio292463_TrackInfoErrorToast(final Audio292463 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
