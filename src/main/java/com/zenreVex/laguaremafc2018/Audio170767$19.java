package com.zenreVex.laguaremafc2018;

import android.widget.Toast;

final class Audio170767$19 implements Runnable {
	final Audio170767 this$0;

	Audio170767$19(Audio170767 audio170767) {
		this$0 = audio170767;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
