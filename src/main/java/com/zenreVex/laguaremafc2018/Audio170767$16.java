package com.zenreVex.laguaremafc2018;

/**
 * Passes fetched track info for an item on to the activity; on errors -1 and -3 the
 * queried url is kept in the activity.
 */
final class Audio170767$16 implements ShoutcastMetadataTask.ResultListener {
	final Audio170767 this$0;
	final AudioItem val$item;

	Audio170767$16(Audio170767 audio170767, AudioItem audioitem) {
		this$0 = audio170767; 
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the url in lastBadHtml; every other code is ignored.
		switch(i) {
		case -1:
		case -3: 
			// Stored for later use by the activity; nothing is shown to the user here.
			this$0.lastBadHtml = s;
			// fall through

		default:
			return;
		}
	}
}
