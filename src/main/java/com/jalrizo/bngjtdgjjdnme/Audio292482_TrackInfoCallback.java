package com.jalrizo.bngjtdgjjdnme;

final class Audio292482_TrackInfoCallback implements TrackInfoCallback {
        final Audio292482 this$0;
        final AudioItem    val$currentPlaylist;

        Audio292482_TrackInfoCallback(Audio292482 audio292482, AudioItem audioitem) {
            this$0 = audio292482;
            val$currentPlaylist = audioitem;
        }

        @Override
		public final void onTrackInfo(TrackInfo trackinfo) {
            this$0.removeDialog(3);
            this$0.clearTrackInfoTask();
            this$0.trackInfoTitle = val$currentPlaylist.title;
            // A null trackinfo sets artist, album and year to empty strings, so values from a
            // previous item do not remain. Title and description always come from the captured
            // item.
            if(trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$currentPlaylist.description;
            this$0.resetTrackInfoScroll();
            this$0.showingTrackInfo = true;
            this$0.clearPendingItem();
            this$0.showDialog(2);
        }
    }
