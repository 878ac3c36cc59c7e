package graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;

/** Colour helper shared by the renderers. */
public final class BackgroundColor {
	/** A copy of the batch colour, so a caller can restore it after tinting. */
	public static Color getColor(Batch batch) {
		// A new Color each call, so a caller may change it without tinting the batch.
		return new Color(batch.getColor());
	}
}
