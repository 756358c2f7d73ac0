package com.zenreVex.laguaremafc2018;

import android.content.Context;

/** The app's name as the user sees it (for share texts). */
public final class AppNames {

	private AppNames() {
	}

	/** The resource id of the app label, or 0 when the label is not a resource. */
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId) {
		// labelRes is 0 when the label is a literal string rather than a resource.
		if (labelId > 0) {
			return context.getString(labelId);
		}
		// loadLabel returns a CharSequence, which is turned into a String here.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
