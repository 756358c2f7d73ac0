package com.zenreVex.laguaremafc2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from the theme, and colours that stay readable on a given background. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds (directly or through a colour resource); 0 when unset. */
	public static int getAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true follows references, so a @color reference ends as a colour int or a resource id.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// Anything else with a resource, such as a colour state list, is read from the resource;
		// getColor with a Theme needs API 23.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : 0;
	}

	/** The resource a theme attribute points at; 0 when unset. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// false doesn't follow references, so for TYPE_REFERENCE data holds the referenced
		// resource id.
		if (context.getTheme().resolveAttribute(attr, value, false)
				&& value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/**
	 * The background colour of a (toolbar) theme: its colorPrimary, else its window
	 * background colour.
	 */
	public static int getBackgroundColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId,
				new int[] { android.R.attr.colorBackground, android.R.attr.colorPrimary });
		try {
			// Indices follow the attribute array: 1 is colorPrimary, 0 colorBackground, white when
			// neither is set.
			return a.getColor(1, a.getColor(0, Color.WHITE));
		} finally {
			a.recycle();
		}
	}

	/** Black or white, whichever reads better on the background. */
	public static int getForegroundColor(int background) {
		// Weighted brightness in 0..1: pure red (255,0,0) gives 0.299 and white text; grey 128
		// gives 0.502 and black text.
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The primary colour dimmed halfway toward the background, for inactive controls. */
	public static int getSecondaryColor(int background, int primary) {
		// Each channel is the mean, and the result is opaque: a white background and black primary
		// give (127,127,127).
		return Color.rgb((Color.red(background) + Color.red(primary)) / 2,
				(Color.green(background) + Color.green(primary)) / 2,
				(Color.blue(background) + Color.blue(primary)) / 2);
	}
}
