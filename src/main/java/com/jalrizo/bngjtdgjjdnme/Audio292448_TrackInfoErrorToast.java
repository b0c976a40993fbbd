/*
 * Removes dialog 3 from the owner and then shows a long unable-to-get-track-info toast, with the
 * owner serving as the Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class                 Audio292448_TrackInfoErrorToast
implements Runnable
{
    final Audio292448        audio;
    
    Audio292448_TrackInfoErrorToast(Audio292448 audio)
    {
        this.audio = audio;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
