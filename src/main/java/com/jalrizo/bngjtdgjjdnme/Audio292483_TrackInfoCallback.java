/*
 * Writes a TrackInfo lookup result for one AudioItem into the Audio292483 track fields, then swaps
 * dialog 3 for dialog 2, clearing the task and the pending item along the way.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292483_TrackInfoCallback implements TrackInfoCallback {
    final Audio292483 owner;
    final AudioItem item;
    
    Audio292483_TrackInfoCallback(Audio292483 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        
        Audio292483.clearTrackInfoTask(owner);
        
        owner.trackInfoTitle = item.title;
        
        // With null info, artist, album and year become empty strings so a previous track's values
        // are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio292483.resetTrackInfoScroll(owner);
        
        owner.showingTrackInfo = true;
        
        // The pending item is cleared after the fields are set and before dialog 2 opens.
        Audio292483.clearPendingItem(owner);
        owner.showDialog(2);
    }
    
}
