/*
 * Shows dialog 2 for the captured item when no track info is available. Dialog 3 is removed and
 * the task and pending item are cleared. Title and description then come from the item.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292483_TrackInfoFallback implements Runnable {
    final Audio292483 owner;
    final AudioItem item;
    
    Audio292483_TrackInfoFallback(Audio292483 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        Audio292483.clearTrackInfoTask(owner);
        Audio292483.clearPendingItem(owner);
        
        owner.trackInfoTitle = item.title;
        // Blanked to empty strings, not null, so no earlier item's values remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // The fields are assigned before this call so the views show the new values.
        Audio292483.resetTrackInfoScroll(owner);
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
