/*
 * The stream-info listener's onError runs this when a lookup fails. It closes dialog 3 and shows a
 * long toast with the owner as Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292450_TrackInfoErrorToast
    implements Runnable
{

    final Audio292450 audio;

    Audio292450_TrackInfoErrorToast(Audio292450 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
