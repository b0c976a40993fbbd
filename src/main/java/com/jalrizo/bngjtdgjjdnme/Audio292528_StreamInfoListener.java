package com.jalrizo.bngjtdgjjdnme;

final class Audio292528_StreamInfoListener implements MetadataFetchTask.Listener {final Audio292528 outer;

final AudioItem item;

@Override
public final void onResult(StreamInfo trackInfo) {
	// Hands the fetched track info, with the item it belongs to, to showTrackInfo on the outer
	// instance.
	outer.showTrackInfo(item, trackInfo);
}

@Override
public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 update lastBadHtml. All other values are ignored.
    switch (errorCode) {
        case -3:
        case -1:
        	outer.lastBadHtml = html;
            break;
        default:
            break;
    }
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    outer.metadataTask = null;
    outer.pendingItem = null;
    new Audio292528_TrackInfoErrorToast(outer).run();
}

Audio292528_StreamInfoListener(Audio292528 audio, AudioItem item) {
	outer = audio;
	this.item = item;
}
}
