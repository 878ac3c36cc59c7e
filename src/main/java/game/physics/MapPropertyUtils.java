/*
 * Turns Tiled map property values into typed Java values. Colours can be read either by libGDX
 * colour name or as a comma-separated RGBA string. getPropertyOr picks the target type from the
 * class of its default value and parses string values into that type.
 */
package game.physics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.maps.MapProperties;

import java.util.Locale;

public abstract class MapPropertyUtils {
	public static final int ZERO = 0;

	/**
	 * Matching ignores case; the English locale keeps upper-casing independent of the device
	 * language. Unknown names give null. The shared libGDX constants are returned as they are, so
	 * changing a returned Color changes that constant everywhere.
	 */
	public static final Color parseNamedColor(final String colorName) {
		if (colorName == null) {
			return null;
		}
		if (colorName.equals("")) {
			return null;
		}
		switch (colorName.toUpperCase(Locale.ENGLISH)) {
		case "BLACK":
			return Color.BLACK;
		case "BLUE":
			return Color.BLUE;
		case "CLEAR":
			return Color.CLEAR;
		case "CYAN":
			return Color.CYAN;
		case "DARK_GRAY":
			return Color.DARK_GRAY;
		case "GRAY":
			return Color.GRAY;
		case "GREEN":
			return Color.GREEN;
		case "LIGHT_GRAY":
			return Color.LIGHT_GRAY;
		case "MAGENTA":
			return Color.MAGENTA;
		case "MAROON":
			return Color.MAROON;
		case "NAVY":
			return Color.NAVY;
		case "OLIVE":
			return Color.OLIVE;
		case "ORANGE":
			return Color.ORANGE;
		case "PINK":
			return Color.PINK;
		case "PURPLE":
			return Color.PURPLE;
		case "RED":
			return Color.RED;
		case "TEAL":
			return Color.TEAL;
		case "WHITE":
			return Color.WHITE;
		case "YELLOW":
			return Color.YELLOW;
		default:
			return null;
		}
	}

	/**
	 * Each component is on a 0–255 scale and is divided by 255, so "255,128,0,255" gives r=1,
	 * g≈0.502, b=0, a=1. Values are not clamped, so "510" gives 2.0.
	 */
	public static final Color parseRgbaColor(final String rgbaString) {
		if (rgbaString != null) {
			Color c = new Color();
			// split drops trailing empty strings, so "1,2,3," yields three parts and returns null.
			final String[] multi = rgbaString.split(",");
			if (multi.length == 4) {
				try {
					c.r = Float.parseFloat(multi[0]) / 255f;
					c.g = Float.parseFloat(multi[1]) / 255f;
					c.b = Float.parseFloat(multi[2]) / 255f;
					c.a = Float.parseFloat(multi[3]) / 255f;
					return c;
				} catch (Exception e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Reads a property and converts it to the type of the default value;
	 * returns the default when the property is missing or an empty string.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T getPropertyOr(MapProperties prop, String key, T def) {
		// A null property map is treated the same as a missing key.
		Object ret = (prop != null ? prop.get(key) : null);
		if (ret == null) {
			return def;
		} else if (ret instanceof String && ((String) ret).isEmpty()) {
			return def;
		} else if (def != null) {
			if (def.getClass() == Boolean.class) {
				if (!(ret instanceof Boolean)) {
					// Boolean.valueOf yields true only for "true" in any letter case; every other
					// string becomes false.
					ret = Boolean.valueOf(ret.toString());
				}
			} else if (def.getClass() == Integer.class) {
				if (!(ret instanceof Integer)) {
					// The value is parsed as a float first, so "3.9" becomes 3. A non-numeric
					// string throws NumberFormatException out of this method, and so do the other
					// numeric branches.
					ret = Float.valueOf(ret.toString()).intValue();
				}
			} else if (def.getClass() == Float.class) {
				if (!(ret instanceof Float)) {
					ret = Float.valueOf(ret.toString());
				}
			} else if (def.getClass() == Double.class) {
				if (!(ret instanceof Double)) {
					ret = Double.valueOf(ret.toString());
				}
			} else if (def.getClass() == Long.class) {
				if (!(ret instanceof Long)) {
					ret = Long.valueOf(ret.toString());
				}
			} else if (def.getClass() == Short.class) {
				if (!(ret instanceof Short)) {
					ret = Short.valueOf(ret.toString());
				}
			} else if (def.getClass() == Byte.class) {
				if (!(ret instanceof Byte)) {
					ret = Byte.valueOf(ret.toString());
				}
			}
		}
		// The cast is unchecked, so a stored value that was not converted to T only fails with
		// ClassCastException where the caller uses it.
		return (T) ret;
	}

}
