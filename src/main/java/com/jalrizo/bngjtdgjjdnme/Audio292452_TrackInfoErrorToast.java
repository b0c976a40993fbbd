/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast; nothing is
 * posted, so it runs on the caller's thread.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292452_TrackInfoErrorToast
  implements Runnable
{
  final Audio292452 audio;

  Audio292452_TrackInfoErrorToast(Audio292452 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it is gone before the toast appears.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
