package com.jalrizo.bngjtdgjjdnme;

/**
 * Forwards a downloaded track result to the owner, and records the URL for certain download
 * errors.
 */
final class Audio292483$16 implements TrackCallbacks.ResultListener {
    final Audio292483 owner;
    final AudioItem item;
    
    Audio292483$16(Audio292483 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(TrackResult result) {
        Audio292483.showTrackInfo(owner, item, result);
    }
    
    @Override
    public final void onDownloadError(String url, int status) {
        // Only statuses -3 and -1 record the URL. All others are ignored.
        switch (status) {
        case -3:
        case -1: {
            owner.lastBadHtml = url;
        } break;
        default:
            break;
        }
    }
    
}
