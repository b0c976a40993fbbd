package com.jalrizo.bngjtdgjjdnme;

final class Audio292439$16 implements MetadataFetchTask.Listener {
	
    final Audio292439 outer;
	final AudioItem item;

	Audio292439$16(Audio292439 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoResult(TrackInfo2 result) {
		outer.handleTrackInfo(item, result);
	}

	@Override
	public void onTrackInfoError(String status, int mode) {
		// Only modes -3 and -1 record the status text in lastBadHtml. Every other mode is ignored.
		switch (mode) {
			case -3:
			case -1: {
				outer.lastBadHtml = status;
			}
		}
	}
}
