package com.jalrizo.bngjtdgjjdnme;

final class Audio292528$16 implements MetadataFetchTask.Listener {final Audio292528 outer;

final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo2 trackInfo) {
	// Hands the fetched track info, with the item it belongs to, to access$3100 on the outer
	// instance.
	Audio292528.access$3100(outer, item, trackInfo);
}

@Override
public final void onStatus(String title, int duration) {
    // Only durations -3 and -1 update statusTitle. All other values are ignored.
    switch (duration) {
        case -3:
        case -1:
        	outer.statusTitle = title;
            break;
        default:
            break;
    }
}

Audio292528$16(Audio292528 audio292528, AudioItem _item) {
	outer = audio292528;
	item = _item;
}
}
