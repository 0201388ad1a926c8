package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A short sound from a raw resource, played once or looped on a MediaPlayer. Every call leaves
 * the player prepared, started or paused, so any call may follow any other.
 */
public class AudioClip {

	private final MediaPlayer player;

	public AudioClip(Context context, int resId) {
		// create hands back a player that is already prepared, so start may be called at once.
		player = MediaPlayer.create(context, resId);
	}

	/** Plays the clip once from its beginning, restarting it if it is still sounding. */
	public void play() {
		player.setLooping(false);
		restart();
	}

	/** Plays the clip over and over until stopped. */
	public void loop() {
		player.setLooping(true);
		restart();
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	/** Ends the sound; the next play or loop starts from the beginning. */
	public void stop() {
		pause();
		player.seekTo(0);
	}

	private void restart() {
		// Seeking first makes a clip that is sounding or paused midway begin again from zero
		// rather than resume.
		player.seekTo(0);
		player.start();
	}
}
