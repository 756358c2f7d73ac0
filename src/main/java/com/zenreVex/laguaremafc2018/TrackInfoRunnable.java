/*
 * Shows track info without fetched metadata: only title and description come from the item, other
 * fields are blanked before updateTrackFields, then dialog 2 opens.
 */
package com.zenreVex.laguaremafc2018;

final class TrackInfoRunnable implements Runnable {
	
	final Audio169866 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio169866 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.refreshList();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
