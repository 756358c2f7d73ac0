package com.zenreVex.laguaremafc2018;

/**
 * Passes fetched track info for an item on to the activity; on a missing or non-status page the
 * queried url is kept in the activity.
 */
final class Audio170767_TrackInfoResultListener implements ShoutcastMetadataTask.ResultListener {
	final Audio170767 owner;
	final AudioItem item;

	Audio170767_TrackInfoResultListener(Audio170767 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		// The result goes on with the item it was fetched for.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only a missing or non-status page keeps the url in lastBadHtml; every other code is ignored.
		switch(code) {
		case ShoutcastMetadataTask.ERROR_NO_PAGE:
		case ShoutcastMetadataTask.ERROR_NOT_STATUS_PAGE:
			// Stored for later use by the activity; nothing is shown to the user here.
			owner.lastBadHtml = url;
			// fall through

		default:
			// Both the page errors and every other code end here; the default does nothing.
			return;
		}
	}
}
