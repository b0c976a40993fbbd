package com.jalrizo.bngjtdgjjdnme;

final class Audio292484_StreamInfoListener implements MetadataFetchTask.Listener {
    final Audio292484 this$0;
    final AudioItem val$item;
    
    Audio292484_StreamInfoListener(final Audio292484 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final StreamInfo metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the message as lastInfoSource; all other codes are ignored.
        switch (n) {
            case -3:
            case -1:
                this.this$0.lastInfoSource = s;
                break;
            default:
                break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        Audio292484.access$5100(this.this$0);
        Audio292484.access$5300(this.this$0);
        new Audio292484_TrackInfoErrorToast(this.this$0).run();
    }
}
