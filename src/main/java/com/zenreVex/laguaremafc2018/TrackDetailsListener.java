/*
 * Fills the owner's track fields from fetched TrackDetails plus the item's own title and
 * description, then refreshes and opens dialog 2. A null result blanks artist, album and year; the
 * Shoutcast field is cleared either way.
 */
package com.zenreVex.laguaremafc2018;

final class TrackDetailsListener implements DialogResultListener {
	
	final Audio169866 owner;
	final AudioItem item;

	TrackDetailsListener(Audio169866 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackDetails details) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackTitle = item.title;
		if (null != details) {
			owner.trackArtist = details.artist;
			owner.trackAlbum = details.album;
			owner.trackYear = details.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackFields();
		owner.showingTrackInfo = true;
		owner.refreshList();
		owner.showDialog(2);
	}
}
