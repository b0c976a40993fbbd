/*
 * The stream-info listener's onError runs this after a failed lookup. It closes dialog 3 and shows
 * a long toast, using the owner as the Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292446_TrackInfoErrorToast
    implements Runnable
{

    final Audio292446 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio292446_TrackInfoErrorToast(Audio292446 audio)
    {
        this.audio = audio;
    }
}
