package com.zenreVex.laguaremafc2018;

/**
 * Forwards the result of a Shoutcast metadata lookup for one item back to the activity.
 */
final class TrackInfoResultListener implements ShoutcastMetadataTask.ResultListener {
	
	final Audio169866 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio169866 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String result, int code) {
		// Only codes -3 and -1 keep the response text; other error codes leave lastBadHtml
		// unchanged.
		if (-3 == code
				|| -1 == code) {
			// Keep the response for the other listeners
			owner.lastBadHtml = result;
		}
	}
}
