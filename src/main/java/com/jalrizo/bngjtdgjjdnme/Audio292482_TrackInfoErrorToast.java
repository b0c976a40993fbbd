package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292482_TrackInfoErrorToast implements Runnable {
        final Audio292482 this$0;

        Audio292482_TrackInfoErrorToast(Audio292482 audio292482) {
            this$0 = audio292482;
        }

        @Override
		public final void run() {
            this$0.removeDialog(3);
            // The value 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the toast is not
            // hidden behind it.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
