package game.physics;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * A particle effect that waits until started, with a time factor, a pause, and a scale and rotation
 * that are set absolutely (relative to the effect as loaded) so they can be set every frame.
 * A loaded or copied effect is stopped: nothing shows until start().
 */
public class ParticleFx extends ParticleEffect {
	/** Scale asked for by setScale; 0 hides the effect. */
	private float scale = 1f;
	/** Scale the emitters carry now, relative to the loaded effect; never 0. */
	private float appliedScale = 1f;
	private float speed = 1f;
	private boolean paused;
	private float rotation;
	private float angleOffset;
	/** Degrees the emitters' angles are turned by now. */
	private float appliedAngle;

	public ParticleFx() {
	}

	/**
	 * Copies the applied scale and angle along with the emitters, so absolute setScale and
	 * setRotation on the copy turn from what its emitters already carry.
	 */
	public ParticleFx(ParticleFx effect) {
		super(effect);
		scale = effect.scale;
		appliedScale = effect.appliedScale;
		speed = effect.speed;
		rotation = effect.rotation;
		angleOffset = effect.angleOffset;
		appliedAngle = effect.appliedAngle;
		// Stopped like a loaded effect; stop also clears paused, which is not copied.
		stop();
	}

	public ParticleFx copy() {
		return new ParticleFx(this);
	}

	@Override
	public void loadEmitters(FileHandle effectFile) {
		super.loadEmitters(effectFile);
		// A loaded effect starts stopped, so nothing shows before start().
		stop();
	}

	/** Loads the effect file with its images looked up by name (no extension) in regions, then scales it. */
	public void loadFromFile(FileHandle effectFile, ObjectMap<String, TextureAtlas.AtlasRegion> regions, float scale) {
		loadEmitters(effectFile);
		for (ParticleEmitter emitter : getEmitters()) {
			Array<Sprite> sprites = new Array<>();
			for (String path : emitter.getImagePaths()) {
				// Backslashes become slashes so Windows-style image paths give the bare name, e.g.
				// fx\dust.png gives dust.
				String name = new FileHandle(path.replace('\\', '/')).nameWithoutExtension();
				TextureAtlas.AtlasRegion region = regions.get(name);
				if (region == null) {
					throw new IllegalArgumentException("Particle image not found: " + name);
				}
				sprites.add(new TextureAtlas.AtlasSprite(region));
			}
			emitter.setSprites(sprites);
		}
		// Goes through applyScale and leaves appliedScale at 1, so later setScale values are
		// relative to the effect after this load scale.
		applyScale(scale);
	}

	/** Scales the effect as loaded (cumulative). */
	public void applyScale(float factor) {
		scaleEffect(factor);
	}

	/** Absolute scale relative to the effect as loaded. */
	public void setScale(float scale) {
		this.scale = scale;
		// Scale 0 or below is stored but never applied, since scaling by 0 cannot be undone;
		// render hides the effect instead. E.g. applied 2, setScale(3) scales the emitters by 1.5.
		if (scale > 0 && scale != appliedScale) {
			scaleEffect(scale / appliedScale);
			appliedScale = scale;
		}
	}

	public void setScaleFactor(float scale) {
		setScale(scale);
	}

	public float getScale() {
		return scale;
	}

	/** Absolute rotation in degrees of the emission angles, added to the angle offset. */
	public void setRotation(float degrees) {
		rotation = degrees;
		// E.g. rotation 30, offset 10, applied 15: the emitters turn by 25 and appliedAngle
		// becomes 40.
		float delta = rotation + angleOffset - appliedAngle;
		if (delta == 0) {
			return;
		}
		// The emission angle and the particle rotation turn together, so particles keep their
		// heading relative to the direction they fly.
		for (ParticleEmitter emitter : getEmitters()) {
			rotate(emitter.getAngle(), delta);
			rotate(emitter.getRotation(), delta);
		}
		appliedAngle += delta;
	}

	private static void rotate(ParticleEmitter.ScaledNumericValue value, float delta) {
		value.setLow(value.getLowMin() + delta, value.getLowMax() + delta);
		value.setHigh(value.getHighMin() + delta, value.getHighMax() + delta);
	}

	public void setBaseAngle(float degrees) {
		setRotation(degrees);
	}

	public void setAngleOffset(float degrees) {
		angleOffset = degrees;
		// Reapplies the current rotation so the new offset takes effect at once.
		setRotation(rotation);
	}

	public void placeAt(float x, float y) {
		setPosition(x, y);
	}

	/** Time factor for update and draw. */
	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public void start() {
		paused = false;
		super.start();
	}

	public void startEffect() {
		start();
	}

	/** Kills all particles and restarts emission. */
	public void restart() {
		// false keeps the emitters' scaling, which appliedScale describes.
		reset(false);
		start();
	}

	/** Kills all particles now; the effect is finished until started again. */
	public void stop() {
		paused = false;
		// reset(false) keeps the scaling; allowCompletion then lets the emitters end instead of
		// looping.
		reset(false);
		allowCompletion();
	}

	/** Lets live particles finish without emitting new ones. */
	public void stopEmission() {
		allowCompletion();
	}

	/** Freezes the effect until start(). */
	public void pause() {
		paused = true;
	}

	public boolean isFinished() {
		return isComplete();
	}

	public void setContinuous(boolean continuous) {
		for (ParticleEmitter emitter : getEmitters()) {
			emitter.setContinuous(continuous);
		}
	}

	public void setAttached(boolean attached) {
		for (ParticleEmitter emitter : getEmitters()) {
			emitter.setAttached(attached);
		}
	}

	@Override
	public void update(float delta) {
		if (!paused) {
			// Elapsed time is scaled: speed 0.5 runs the effect at half rate; while paused no time
			// passes at all.
			super.update(delta * speed);
		}
	}

	@Override
	public void draw(Batch batch, float delta) {
		update(delta);
		render(batch);
	}

	/** Draws without updating. */
	public void render(Batch batch) {
		if (scale > 0) {
			// The one-argument draw of ParticleEffect, not the override above, so this does not
			// update.
			draw(batch);
		}
	}
}
