/*
 * Audio292466_StreamInfoListener.onError calls run() directly after clearing the task and pending
 * item; it only removes dialog 3 and shows a long toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292466_TrackInfoErrorToast
  implements Runnable
{
  final Audio292466 audio;

  Audio292466_TrackInfoErrorToast(Audio292466 audio)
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
