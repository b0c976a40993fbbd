package com.jalrizo.bngjtdgjjdnme;

final class Audio292528$17 implements TrackInfoCallback {final Audio292528 outer;

final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    outer.removeDialog(3);
    Audio292528.access$5100(outer);
    outer.infoTitle = item.title;
    if (trackInfo != null) {
    	outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
        outer.infoGenre = trackInfo.genre;
    } else {
    	outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio292528.access$4900(outer);
    // Set before showDialog(2) so that the dialog sees the flag.
    outer.showingTrackInfo = true;
    Audio292528.access$5300(outer);
    outer.showDialog(2);
}

Audio292528$17(Audio292528 audio292528, AudioItem _item) {
	outer = audio292528;
	item = _item;
}
}
