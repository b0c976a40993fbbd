/*
 * Run from the listener's error path after the task and pending item are cleared: removes dialog
 * 3, then shows a long failure toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292426_TrackInfoErrorToast implements Runnable {
    final Audio292426 audio;

  Audio292426_TrackInfoErrorToast(Audio292426 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
