/*
 * Removes dialog 3 and shows the long unable_to_get_track_info toast. The stream listener runs it
 * when a lookup fails.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292465_TrackInfoErrorToast implements Runnable {
  final Audio292465 audio;
  
  Audio292465_TrackInfoErrorToast(Audio292465 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
