package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292426_TrackInfoErrorToast implements Runnable {
    final Audio292426 outer;

  Audio292426_TrackInfoErrorToast(Audio292426 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
