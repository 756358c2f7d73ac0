/*
 * Dismisses dialog 3 and shows a long toast that track info could not be fetched, using the owner
 * as context.
 */
package com.zenreVex.laguaremafc2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio169866 owner;

	TrackInfoErrorRunnable(Audio169866 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
