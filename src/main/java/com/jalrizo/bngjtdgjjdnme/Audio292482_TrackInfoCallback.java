package com.jalrizo.bngjtdgjjdnme;

final class Audio292482_TrackInfoCallback implements TrackInfoCallback {
        final Audio292482 audio;
        final AudioItem    item;

        Audio292482_TrackInfoCallback(Audio292482 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
		public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(Audio292482.DialogID.GETTING_TRACK_INFO);
            audio.clearTrackInfoTask();
            audio.trackInfoTitle = item.title;
            // A null trackInfo sets artist, album and year to empty strings, so values from a
            // previous item do not remain. Title and description always come from the captured
            // item.
            if(trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.clearPendingItem();
            audio.showDialog(Audio292482.DialogID.TRACK_INFO);
        }
    }
