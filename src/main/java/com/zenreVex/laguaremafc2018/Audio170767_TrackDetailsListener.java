/*
 * Fills the Audio170767 screen's track info fields from an asset's tags once the read ends, then
 * shows dialog 2. It first removes dialog 3 and stops the title blink.
 */
package com.zenreVex.laguaremafc2018;

final class Audio170767_TrackDetailsListener implements DialogResultListener {
	final Audio170767 owner;
	final AudioItem item;

	Audio170767_TrackDetailsListener(Audio170767 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.trackInfoTitle = item.title;
		// A null result from a failed read blanks artist, album and year, so the previous track's
		// values are not kept.
		if(trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are assigned before updateTrackFields runs and before the playlist view
		// refresh.
		owner.updateTrackFields();
		owner.showingTrackInfo = true;
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
