package com.jalrizo.bngjtdgjjdnme;

final class Audio292468$16 implements ShoutcastInfoTask.Listener {

	final Audio292468 owner;
	final AudioItem item;
	
	Audio292468$16(Audio292468 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.onShoutcast(item, info);
	}

	/**
	 * Only codes -3 and -1 keep the message as lastHtml. Every other code is ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		switch(code) {
		case -3:
		case -1:
			owner.lastHtml = message;
			break;
		default:
			break;
		}
	}
}
