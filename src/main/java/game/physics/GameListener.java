package game.physics;

import com.badlogic.gdx.math.Vector2;

/** What the physics objects ask of the race screen that hosts them. */
public interface GameListener {
	/** Spawns dust at an exploding object's centre when it is on screen. */
	void emitDustIfVisible(Vector2 worldCenter);

	/** Slows the world down by factor for seconds around an explosion at worldCenter. */
	void slowDownIfVisible(Vector2 worldCenter, float seconds, float factor);

	/** The loaded sound of that name, or null. */
	ThrottledSound getSound(String name);

	/** Plays a named sound at most once per minIntervalMs; pos may be null. Returns the sound id or -1. */
	long playSound(String name, float volume, Vector2 pos, long minIntervalMs);
}
