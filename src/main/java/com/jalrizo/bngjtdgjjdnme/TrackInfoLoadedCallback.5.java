package com.jalrizo.bngjtdgjjdnme;

/**
 * Fills the owner's track info fields and shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio292489 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio292489 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
  @Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3: track info progress
		owner.removeDialog(3);

		Audio292489.access$5100(owner);
		
		owner.trackInfoTitle = item.title;
		
		// With no track info, artist, album and year are cleared so only the title and description
		// show.
		if (trackInfo != null){
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
		}else{
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
		}
		
		// Always cleared, whether or not track info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio292489.access$4900(owner);
		
    owner.showingTrackInfo = true;

    Audio292489.access$5300(owner);
    // Dialog 2: track description
    owner.showDialog(2);
	}
}
