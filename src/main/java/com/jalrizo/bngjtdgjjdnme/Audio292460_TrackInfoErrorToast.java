/*
 * Audio292460_StreamInfoListener.onError runs this directly after clearing the task and pending
 * item, so it removes dialog 3 and shows a long toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292460_TrackInfoErrorToast implements Runnable
{
  final Audio292460 activity;

  Audio292460_TrackInfoErrorToast(Audio292460 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // No track fields are touched, so the earlier values stay.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
