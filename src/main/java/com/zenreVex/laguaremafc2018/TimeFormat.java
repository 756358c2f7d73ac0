package com.zenreVex.laguaremafc2018;

import java.util.Locale;

/** Playback times as m:ss, or h:mm:ss from one hour up. */
public final class TimeFormat {

	private TimeFormat() {
	}

	public static String format(int ms) {
		// A negative time shows as 0:00. For example, 3 725 000 ms is 3725 s, shown as 1:02:05.
		// Locale.US keeps the digits ASCII.
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
