/*
 * Removes dialog 3 from the activity, then shows the unable-to-get-track-info string as a long
 * toast on it.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292424_TrackInfoErrorToast implements Runnable
{
  final Audio292424 activity;

  Audio292424_TrackInfoErrorToast(Audio292424 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
