package com.zenreVex.laguaremafc2018;

final class Audio170767$17 implements DialogResultListener {
	final Audio170767 this$0;
	final AudioItem val$item;

	Audio170767$17(Audio170767 audio170767, AudioItem audioitem) {
		this$0 = audio170767; 
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackDetails trackDetails) {
		// Dialog 3 is removed before dialog 2 is shown, so only one of the two stays open.
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.trackInfoTitle = val$item.title;
		if(trackDetails != null) {
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, since this result carries none.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackFields();
		this$0.showingTrackInfo = true;
		this$0.refreshPlaylistView();
		this$0.showDialog(2);
	}
}
