// Stand-in for the ad service: no ads are shown, so the screen's ad area is hidden.
package com.zenreVex.laguaremafc2018;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
