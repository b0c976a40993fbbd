package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class                 Audio292448_TrackInfoErrorToast
implements Runnable
{
    final Audio292448        this$0;
    
    Audio292448_TrackInfoErrorToast(Audio292448 audio292448)
    {
        this$0 = audio292448;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
