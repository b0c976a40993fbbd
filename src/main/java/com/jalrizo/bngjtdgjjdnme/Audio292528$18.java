package com.jalrizo.bngjtdgjjdnme;

final class Audio292528$18 implements Runnable {final Audio292528 outer;

final AudioItem item;

@Override
public final void run() {
    // Same result as the track-info callback, but with no track data: only title and description
    // are filled.
    outer.removeDialog(3);
    Audio292528.access$5100(outer);
    Audio292528.access$5300(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio292528.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}

Audio292528$18(Audio292528 audio292528, AudioItem _item) {
	outer = audio292528;
    item = _item;
}
}
