package com.jalrizo.bngjtdgjjdnme;

final class Audio292482_TrackInfoFallback implements Runnable {
        final Audio292482 this$0;
        final AudioItem    val$currentPlaylist;

        Audio292482_TrackInfoFallback(Audio292482 audio292482, AudioItem audioitem) {
            this$0 = audio292482;
            val$currentPlaylist = audioitem;
        }

        @Override
		public final void run() {
            this$0.removeDialog(3);
            this$0.clearTrackInfoTask();
            this$0.clearPendingItem();
            this$0.trackInfoTitle = val$currentPlaylist.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$currentPlaylist.description;
            this$0.resetTrackInfoScroll();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
