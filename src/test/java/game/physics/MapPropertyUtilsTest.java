/*
 * Checks that getPropertyOr converts a map property's text to the boxed type of its default, and
 * falls back to the default for a missing key or for null properties, and that the colour parsers
 * return null for text they cannot read.
 */
package game.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.maps.MapProperties;
import org.junit.Test;

public class MapPropertyUtilsTest {

	/** Map files carry every property as text; each read converts it to the type of its default. */
	@Test
	public void propertiesConvertToTheTypeOfTheirDefault() {
		MapProperties p = new MapProperties();
		p.put("density", "2.5");
		// "3.7" read with an int default gives 3, not an error.
		p.put("drawLayer", "3.7");
		p.put("isSensor", "TRUE");
		// An empty text read with a string default gives that default.
		p.put("bodyType", "");
		p.put("seed", "12");
		p.put("flag", "yes");

		assertEquals(2.5f, MapPropertyUtils.getPropertyOr(p, "density", 1f), 0f);
		assertEquals(Integer.valueOf(3), MapPropertyUtils.getPropertyOr(p, "drawLayer", 0));
		assertEquals(Boolean.TRUE, MapPropertyUtils.getPropertyOr(p, "isSensor", false));
		// "yes" gives false even against a default of true, while "TRUE" in capitals gives true.
		assertEquals(Boolean.FALSE, MapPropertyUtils.getPropertyOr(p, "flag", true));
		assertEquals(Long.valueOf(12), MapPropertyUtils.getPropertyOr(p, "seed", 0L));
		assertEquals("StaticBody", MapPropertyUtils.getPropertyOr(p, "bodyType", "StaticBody"));
		assertEquals(Short.valueOf((short) -1), MapPropertyUtils.getPropertyOr(p, "missing", (short) -1));
		// Null properties give the default instead of throwing.
		assertEquals(Float.valueOf(4f), MapPropertyUtils.getPropertyOr(null, "density", 4f));
		try {
			// The same "2.5" that reads as a float must throw NumberFormatException when read as a
			// long.
			MapPropertyUtils.getPropertyOr(p, "density", 0L);
			fail("a fractional text is no long");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void coloursParseFromNamesAndRgbaText() {
		// A known name returns the library's own Color constant; an unknown name returns null.
		assertSame(Color.RED, MapPropertyUtils.parseNamedColor("red"));
		assertNull(MapPropertyUtils.parseNamedColor("crimson"));
		// Channels run 0 to 255 and map to 0 to 1, so this text equals opaque red.
		assertEquals(new Color(1f, 0f, 0f, 1f), MapPropertyUtils.parseRgbaColor("255,0,0,255"));
		// Three components, or a component that is not a number, give null rather than a partial
		// colour.
		assertNull(MapPropertyUtils.parseRgbaColor("255,0,0"));
		assertNull(MapPropertyUtils.parseRgbaColor("255,x,0,255"));
	}
}
