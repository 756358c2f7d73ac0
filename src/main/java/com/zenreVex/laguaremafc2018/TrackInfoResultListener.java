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
	public final void onError(String url, int code) {
		// Only these codes keep the url; other error codes leave lastBadHtml
		// unchanged.
		if (ShoutcastMetadataTask.ERROR_NOT_STATUS_PAGE == code
				|| ShoutcastMetadataTask.ERROR_NO_PAGE == code) {
			// Keep the url for the other listeners
			owner.lastBadHtml = url;
		}
	}
}
