package com.jalrizo.bngjtdgjjdnme;

final class Audio292462$16 implements TrackLookup.ResultListener {
	final Audio292462 owner;
	final AudioItem item;
	
	Audio292462$16(Audio292462 audio292462, AudioItem audioItem) {
		
		owner = audio292462;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onStatus(String string, int loadScoreResult) {
		// Only -3 and -1 record the key; every other status code is ignored.
		switch (loadScoreResult) {
		case -3:
		case -1:
			owner.lastInfoKey = string;
			break;
		}
	}
	
}
