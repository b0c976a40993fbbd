package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292482_TrackInfoErrorToast implements Runnable {
        final Audio292482 audio;

        Audio292482_TrackInfoErrorToast(Audio292482 audio) {
            this.audio = audio;
        }

        @Override
		public final void run() {
            audio.removeDialog(Audio292482.DialogID.GETTING_TRACK_INFO);
            // The progress dialog is closed first so the toast is not hidden behind it.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
