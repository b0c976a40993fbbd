package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
  final Audio292447 owner;

  TrackInfoErrorRunnable(Audio292447 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    // close the "getting track info" dialog
    owner.removeDialog(3);
    // show error toast
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
