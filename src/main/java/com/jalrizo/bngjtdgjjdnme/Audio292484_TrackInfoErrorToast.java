package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292484_TrackInfoErrorToast implements Runnable {
    final Audio292484 this$0;
    
    Audio292484_TrackInfoErrorToast(final Audio292484 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
