/*
 * Plays a libGDX Sound and records the wall-clock time of the last play. hasElapsed compares that
 * time with a threshold, and stop resets it to zero.
 */
package game.physics;

import com.badlogic.gdx.audio.Sound;

/**
 * Wraps a sound and remembers when it was last played.
 */
public final class ThrottledSound {
	public Sound sound;
	private long lastPlayTime;

	public ThrottledSound(final Sound sound) {
		this.sound = sound;
		this.lastPlayTime = 0;
	}

	public final long play(float v) {
		lastPlayTime = System.currentTimeMillis();
		return sound.play(v);
	}

	public final void stop() {
		this.sound.stop();
		lastPlayTime = 0;
	}

	public final boolean hasElapsed(long elapsed) {
		return System.currentTimeMillis() - this.lastPlayTime > elapsed;
	}
}
