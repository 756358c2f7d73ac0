package com.zenreVex.laguaremafc2018;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The chosen player type (STREAM unless set). */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException unless the stored string is exactly a PlayerType
		// constant name.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
