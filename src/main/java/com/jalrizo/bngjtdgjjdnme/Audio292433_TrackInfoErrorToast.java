/*
 * Closes dialog 3 on the owner, then shows a long unable-to-get-track-info toast with the owner as
 * Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292433_TrackInfoErrorToast implements Runnable {
  final Audio292433 audio;

  @Override
  public void run(){
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio292433_TrackInfoErrorToast(Audio292433 audio){
    super();
    this.audio = audio;
  }
}
