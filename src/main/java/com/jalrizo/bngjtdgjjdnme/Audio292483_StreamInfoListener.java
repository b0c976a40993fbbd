/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio292483: showTrackInfo receives a
 * result, while an error clears the task and pending item through static helpers and shows a
 * toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292483_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292483 owner;
    final AudioItem item;
    
    Audio292483_StreamInfoListener(Audio292483 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int status) {
        // Only -3 and -1 store the url parameter in lastBadHtml; other statuses leave it
        // unchanged.
        switch (status) {
        case -3:
        case -1: {
            owner.lastBadHtml = url;
        } break;
        default:
            break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292483.clearTrackInfoTask(owner);
        Audio292483.clearPendingItem(owner);
        new Audio292483_TrackInfoErrorToast(owner).run();
    }
    
}
