package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292465_TrackInfoErrorToast implements Runnable {
  final Audio292465 this$0;
  
  Audio292465_TrackInfoErrorToast(Audio292465 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    // Unlike the other handlers, it shows only a toast and no dialog 2.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
