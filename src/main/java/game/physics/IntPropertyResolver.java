/*
 * Looks up an int map property by key through MapPropertyUtils.getPropertyOr, which parses
 * non-Integer values as a float and truncates them, so "2.7" gives 2.
 */
package game.physics;

import com.badlogic.gdx.maps.MapProperties;

public final class IntPropertyResolver {
	public static int[] quintIndices = new int[] { 1, 2, 3, 4, 5 };
	public static int[] septIndices = new int[] { 1, 2, 3, 4, 5, 6, 7 };

	public static final Object getIntProperty(MapAssets.MapProps props, int defaultVal,
			MapProperties properties, String key) {
		return MapPropertyUtils.getPropertyOr(properties, key, defaultVal);
	}
}
