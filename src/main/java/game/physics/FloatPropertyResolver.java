/*
 * Looks up a float map property by key through MapPropertyUtils.getPropertyOr, converting string
 * values to Float and returning the default when the property is absent or empty.
 */
package game.physics;

import com.badlogic.gdx.maps.MapProperties;

public final class FloatPropertyResolver {
	public static int[] quadIndices = new int[] { 1, 2, 3, 4 };
	public static int[] tripleIndices = new int[] { 1, 2, 3 };

	public static final Object getFloatProperty(MapAssets.MapProps props, float defaultVal,
			MapProperties properties, String key) {
		return MapPropertyUtils.getPropertyOr(properties, key, defaultVal);
	}
}
