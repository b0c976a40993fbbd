package com.jalrizo.bngjtdgjjdnme;

final class Audio292461_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio292461 this$0;
	final AudioItem val$item;

	Audio292461_StreamInfoListener(Audio292461 audio292461, AudioItem audioitem) {
		this$0 = audio292461;
		val$item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo pResult) {
		// The result is passed to the outer activity together with the item this listener was made
		// for.
		this$0.showTrackInfo(val$item, pResult);
	}

	@Override
	public final void onError(String pMessage, int pErrorType) {
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292461.access$5100(this$0);
		Audio292461.access$5300(this$0);
		new Audio292461_TrackInfoErrorToast(this$0).run();
		// Only error types -3 and -1 keep the message. All other types are dropped.
		switch (pErrorType) {
			case -3:
			case -1:
				this$0.lastBadHtml = pMessage;
		}
	}
}
