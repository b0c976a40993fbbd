/*
 * Shows the TRACK_INFO dialog for the captured item when no fetched metadata is used. It removes
 * the GETTING_TRACK_INFO dialog, clears the task and pending item, and takes title and description
 * from the item.
 */
package com.jalrizo.bngjtdgjjdnme;

final class Audio292482_TrackInfoFallback implements Runnable {
        final Audio292482 audio;
        final AudioItem    item;

        Audio292482_TrackInfoFallback(Audio292482 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
		public final void run() {
            audio.removeDialog(Audio292482.DialogID.GETTING_TRACK_INFO);
            audio.clearTrackInfoTask();
            audio.clearPendingItem();
            audio.trackInfoTitle = item.title;
            // Artist, album, year and shoutcast become empty strings, so no earlier item's values
            // remain.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(Audio292482.DialogID.TRACK_INFO);
        }
    }
