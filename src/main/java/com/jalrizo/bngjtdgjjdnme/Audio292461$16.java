package com.jalrizo.bngjtdgjjdnme;

final class Audio292461$16 implements TrackCallbacks.ResultListener {
	final Audio292461 this$0;
	final AudioItem val$item;

	Audio292461$16(Audio292461 audio292461, AudioItem audioitem) {
		this$0 = audio292461;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackResult pResult) {
		// The result is passed to the outer activity together with the item this listener was made
		// for.
		Audio292461.access$3100(this$0, val$item, pResult);
	}

	@Override
	public final void onError(String pMessage, int pErrorType) {
		// Only error types -3 and -1 keep the message. All other types are dropped.
		switch (pErrorType) {
			case -3:
			case -1:
				this$0.lastBadHtml = pMessage;
		}
	}
}
