package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * How the player screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
