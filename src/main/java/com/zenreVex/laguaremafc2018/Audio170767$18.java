package com.zenreVex.laguaremafc2018;

final class Audio170767$18 implements Runnable {
	final Audio170767 this$0;
	final AudioItem val$item;

	Audio170767$18(Audio170767 audio170767, AudioItem audioitem) {
		this$0 = audio170767;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.refreshPlaylistView();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackFields();
		this$0.showingTrackInfo = true;
		// Called after showingTrackInfo is set, matching the order in the details result listener.
		this$0.showDialog(2);
	}
}
