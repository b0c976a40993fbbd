/*
 * Removes dialog 3 on the owner, then shows the unable_to_get_track_info string as a long toast.
 * No track info field is changed here.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292483_TrackInfoErrorToast implements Runnable {
    final Audio292483 owner;
    
    Audio292483_TrackInfoErrorToast(Audio292483 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        // No track information could be obtained
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
