/*
 * Routes a MetadataFetchTask outcome for one AudioItem to Audio292482: a result goes to
 * showTrackInfoDialog, while an error clears the task and the pending item and then shows a toast.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292482_StreamInfoListener implements MetadataFetchTask.Listener {
        final Audio292482 audio;
        final AudioItem    item;

        Audio292482_StreamInfoListener(Audio292482 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
		public final void onResult(StreamInfo result) {

            audio.showTrackInfoDialog(item, result);
        }

        @Override
		public final void onError(String message, int code) {
            // Codes -3 and -1 keep the message in lastErrorHtml; other codes leave it as it was.
            switch (code) {
                case -3:
                case -1:
                	audio.lastErrorHtml = message;
                    break;
                default:
                    break;
            }
            // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
            audio.clearTrackInfoTask();
            audio.clearPendingItem();
            new Audio292482_TrackInfoErrorToast(audio).run();
        }
    }
