/*
 * Builds a Box2D pond with a Rope surface along its top edge and reports a stone landing near the
 * middle. After half a second of rope updates, it reads every segment's height on the render
 * thread. The test then checks that the middle segment has moved away from the edge segment and
 * that the heights mirror each other about the middle.
 */
package rope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import org.junit.Test;
import testsupport.GlWindow;

/** The surface of a pond as PhysicsObject builds it for a map's isWater object. */
public class RopeTest {
	@Test
	public void aSplashSendsTheSameWaveToBothSides() throws Exception {
		float[] heights = GlWindow.call(() -> {
			World world = new World(new Vector2(0, -10), true);
			Body pond = world.createBody(new BodyDef());
			PolygonShape box = new PolygonShape();
			// Half-extents give an 8 by 2 box centred on the body, so its top edge lies at y = 1
			// from x = -4 to 4.
			box.setAsBox(4, 1);
			pond.createFixture(box, 1);
			// segments evenly across the top, from x = -4 to 4
			Rope water = new Rope(world, pond, 40, 0, 0, 0, 0.35f, -0.4f, 0.06f);
			BodyDef def = new BodyDef();
			def.type = BodyDef.BodyType.DynamicBody;
			def.position.set(0.05f, 1);
			Body stone = world.createBody(def);
			// The shape is reused for the stone's 0.4 by 0.4 box; Box2D copies a shape into each
			// fixture it creates.
			box.setAsBox(0.2f, 0.2f);
			Fixture fixture = stone.createFixture(box, 5);
			stone.setLinearVelocity(0, -2);
			// the stone lands on the middle of the surface line
			water.onContactWithPoints(pond.getFixtureList().get(1), fixture, new Vector2[] { new Vector2(0.05f, 1) }, false);
			for (int i = 0; i < 30; i++) {
				// The world is never stepped here, so the segments move only through the rope's
				// own update: 30 frames of 1/60 s.
				water.update(1 / 60f, -10, -10, 10, 10);
			}
			float[] y = new float[water.segments.size];
			for (int i = 0; i < y.length; i++) {
				y[i] = water.segments.get(i).position.y;
			}
			// The world is disposed on the render thread, after the heights have been copied out
			// of it.
			world.dispose();
			return y;
		});
		int middle = heights.length / 2;
		assertTrue(Math.abs(heights[middle] - heights[0]) > 0.05f);
		// Each pair middle - k and middle + k must match; with 41 segments, middle is 20 and the
		// pairs run from 19 and 21 out to 1 and 39.
		for (int k = 1; k < middle; k++) {
			assertEquals("segments " + (middle - k) + " and " + (middle + k), heights[middle - k], heights[middle + k], 0.0001f);
		}
	}
}
