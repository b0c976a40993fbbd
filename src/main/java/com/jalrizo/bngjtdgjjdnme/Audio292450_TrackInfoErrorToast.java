package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292450_TrackInfoErrorToast
    implements Runnable
{

    final Audio292450 this$0;

    Audio292450_TrackInfoErrorToast(Audio292450 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
