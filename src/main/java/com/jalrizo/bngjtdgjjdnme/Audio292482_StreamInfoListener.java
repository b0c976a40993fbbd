package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes each result to the enclosing instance together with the item captured at creation.
 */
final class Audio292482_StreamInfoListener implements MetadataFetchTask.Listener {
        final Audio292482 this$0;
        final AudioItem    val$currentPlaylist;

        Audio292482_StreamInfoListener(Audio292482 audio292482, AudioItem audioitem) {
            this$0 = audio292482;
            val$currentPlaylist = audioitem;
        }

        @Override
		public final void onResult(StreamInfo trackresult) {

            this$0.showTrackInfoDialog(val$currentPlaylist, trackresult);
        }

        @Override
		public final void onError(String s, int i) {
            // Only codes -3 and -1 keep the message in lastErrorHtml; every other code is ignored.
            switch (i) {
                case -3:
                case -1:
                	this$0.lastErrorHtml = s;
                    break;
                default:
                    break;
            }
            // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
            this$0.clearTrackInfoTask();
            this$0.clearPendingItem();
            new Audio292482_TrackInfoErrorToast(this$0).run();
        }
    }
