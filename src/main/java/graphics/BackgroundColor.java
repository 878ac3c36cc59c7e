package graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;

/** Colour and number helpers shared by the renderers. */
public final class BackgroundColor {
	/** A copy of the batch colour, so a caller can restore it after tinting. */
	public static Color getColor(Batch batch) {
		return new Color(batch.getColor());
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	public static float min(float[] values) {
		float min = Float.POSITIVE_INFINITY;
		for (float v : values)
			min = Math.min(min, v);
		return min;
	}

	public static float max(float[] values) {
		float max = Float.NEGATIVE_INFINITY;
		for (float v : values)
			max = Math.max(max, v);
		return max;
	}
}
