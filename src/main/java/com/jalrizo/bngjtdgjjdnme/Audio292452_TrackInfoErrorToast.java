package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292452_TrackInfoErrorToast
  implements Runnable
{
  final Audio292452 this$0;

  Audio292452_TrackInfoErrorToast(Audio292452 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
