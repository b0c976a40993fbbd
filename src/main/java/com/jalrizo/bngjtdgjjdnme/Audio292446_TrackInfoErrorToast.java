package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

// Referenced classes of package com.jalrizo.bngjtdgjjdnme:
//            Audio292446

final class Audio292446_TrackInfoErrorToast
    implements Runnable
{

    final Audio292446 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio292446_TrackInfoErrorToast(Audio292446 audio292446)
    {
        this$0 = audio292446;
    }
}
