package com.jalrizo.bngjtdgjjdnme;

/**
 * Passes a fetched metadata result on to the owner.
 */
final class TrackInfoResultListener implements MetadataFetchTask.Listener {

	final Audio292489 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio292489 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoAvailable(TrackInfo2 trackInfo) {
		Audio292489.access$3100(owner, item, trackInfo);
	}

  @Override
	public final void onFailure(String filenameUsed, int errorCode) {
    switch (errorCode) {
      // Only error codes -3 and -1 record the filename in lastBad7Html. Other codes are ignored.
      case -3:
      case -1: {
        // Remember which file the failed lookup used
    		owner.lastBad7Html = filenameUsed;
    		break;
      }
      default:
        break;
    }
	}
}
