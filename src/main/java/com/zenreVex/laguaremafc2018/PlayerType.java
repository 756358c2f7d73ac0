package com.zenreVex.laguaremafc2018;

/** How the screens play audio. */
public enum PlayerType {
	/**
	 * The only constant, so every screen plays the same way.
	 */
	STREAM
}
