package game.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import box2dLight.Light;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.branora.resource.GameAssets;
import geometry.VertexMath;
import java.lang.reflect.Field;
import net.dermetfan.gdx.physics.box2d.Breakable;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import testsupport.GlWindow;

/** Maps go through the game's asset manager and LevelWorld into a Box2D world. */
public class LevelWorldTest {
	private static final float DT = 1 / 60f;
	private World world = new World(new Vector2(0, -10), true);
	/**
	 * JUnit makes a new instance per test, so each test gets its own world and LevelWorld.
	 */
	private LevelWorld level = new LevelWorld();
	private final Array<String> loaded = new Array<>();

	/** Atlas textures need a GL context: maps are loaded and built on the test window's thread. */
	@BeforeClass
	public static void openWindow() throws InterruptedException {
		GlWindow.start();
	}

	/**
	 * Unloading disposes textures, so this must run on the GL thread. The objects go before the
	 * world that holds their bodies.
	 */
	@After
	public void disposeWorld() throws Exception {
		GlWindow.call(() -> {
			PhysicsObject.disposeAll();
			world.dispose();
			for (String path : loaded) {
				GameAssets.getInstance().unload(path);
			}
			return null;
		});
	}

	/** Loads a map the way MainGame registers the loader, then builds it as a race screen would. */
	private Void load(String path) {
		GameAssets assets = GameAssets.getInstance();
		assets.setLoader(TiledMap.class, new MapAssets());
		assets.load(path, TiledMap.class, new MapAssets.TextureLoadParams());
		assets.finishLoading();
		// The asset manager is one instance shared by all tests, so each loaded path is unloaded
		// after the test.
		loaded.add(path);
		level.reset();
		level.resetUnitScale();
		level.load(world, assets.get(path, TiledMap.class));
		return null;
	}

	/** What the race screen does each frame: wake what is in view, then step. */
	private void step(int frames, Breakable.Manager breakables) {
		for (int i = 0; i < frames; i++) {
			// Objects outside this view are not woken, and the step would not move them.
			PhysicsObject.collectRenderable(-10, -10, 20, -10, -10, 20, 20, DT);
			// This uses 8 velocity and 3 position iterations, as the race screen does.
			world.step(DT, 8, 3);
			PhysicsObject.updateAll(DT);
			if (breakables != null) {
				// Joints are only strained and queued here. They are destroyed after the step,
				// outside the world's own stepping.
				breakables.strain(world, DT);
				breakables.destroy();
			}
		}
	}

	@Test
	public void racerMapBuildsABikeThatComesToRestOnTheGround() throws Exception {
		GlWindow.call(() -> load("maps/racer.bin"));

		Body frame = level.getBodies().get("frame");
		Body back = level.getBodies().get("wheel_back");
		Body front = level.getBodies().get("wheel_front");
		assertNotNull(frame);
		assertEquals(BodyDef.BodyType.DynamicBody, back.getType());
		assertEquals(BodyDef.BodyType.StaticBody, level.getBodies().get("ground").getType());
		Array<Joint> joints = new Array<>();
		world.getJoints(joints);
		// There is one wheel joint per wheel, each with the frame as body A.
		assertEquals(2, joints.size);
		for (Joint joint : joints) {
			assertEquals(JointDef.JointType.WheelJoint, joint.getType());
			assertEquals(frame, joint.getBodyA());
		}
		float startY = back.getWorldCenter().y;

		// 300 frames are 5 seconds, long enough for the bike to settle.
		step(300, null);

		// The flat ground lies 20 px above the map bottom; a wheel's centre (radius 16 px) rests
		// 16 px above it.
		float k = 0.0085f;
		for (Body wheel : new Body[] { back, front }) {
			assertTrue(wheel.getWorldCenter().y < startY);
			assertEquals(20 * k + 16 * k, wheel.getWorldCenter().y, 0.01f);
			assertEquals(0f, wheel.getLinearVelocity().len(), 0.01f);
		}
	}

	@Test
	public void breakableBridgeTearsFromItsAnchorsOnlyWhenItsWeightPassesItsResistance() throws Exception {
		GlWindow.call(() -> load("maps/bridges.bin"));
		int[] before = countBridgeJoints();
		// The weak bridge has more than two joints, the strong one has as many, and two of the
		// weak ones hold static anchors.
		assertTrue(before[0] > 2);
		assertEquals(before[0], before[1]);
		assertEquals(2, before[2]);
		// A plank is drawn around the centre of its bounds, which is its body's origin.
		Array<Joint> joints = new Array<>();
		world.getJoints(joints);
		Body plank = joints.first().getBodyB();
		assertEquals(0f, PhysicsObject.findByBody(plank).getLocalCenter().len(), 0.0001f);

		// 30 frames are half a second of the bridges' own weight.
		step(30, new Breakable.Manager());

		int[] after = countBridgeJoints();
		// The strong bridge keeps every joint. The weak one loses some, including both anchors.
		assertEquals(before[1], after[1]);
		assertTrue(after[0] < before[0]);
		assertEquals(0, after[2]);
	}

	/** Joints of the weak bridge, of the strong bridge, and of the weak bridge held by a static anchor. */
	private int[] countBridgeJoints() {
		Array<Joint> joints = new Array<>();
		world.getJoints(joints);
		int[] counts = new int[3];
		for (Joint joint : joints) {
			// A squared-force resistance above 1 marks the strong bridge. Every joint must carry a
			// Breakable as user data or this cast fails.
			if (((Breakable) joint.getUserData()).getReactionForceLength2Resistance() > 1) {
				counts[1]++;
			} else {
				counts[0]++;
				if (joint.getBodyA().getType() == BodyDef.BodyType.StaticBody || joint.getBodyB().getType() == BodyDef.BodyType.StaticBody) {
					counts[2]++;
				}
			}
		}
		return counts;
	}

	@Test
	public void aMapOfTextValuesAndPerTileImagesBuildsAChainHungFromABridgeAndAnAnimatedImage() throws Exception {
		// the atlas is named by element text, the tiles come from an external tileset of
		// per-tile images, and tiledScale is 2
		GlWindow.call(() -> load("maps/parts.bin"));

		// the chain names no bodyA; its last link hangs from a plank of the bridge named as bodyB
		Array<Joint> joints = new Array<>();
		world.getJoints(joints);
		int hung = 0;
		for (Joint joint : joints) {
			if (name(joint.getBodyA()).startsWith("rope_") && name(joint.getBodyB()).startsWith("span_")) {
				hung++;
			}
		}
		assertEquals(1, hung);

		// once drawn, the animated image turns about its own centre
		PhysicsObject flag = null;
		// If no object is named flag, drawn stays null and the lambda below fails.
		for (PhysicsObject object : PhysicsObject.allObjects) {
			if ("flag".equals(object.getName())) {
				flag = object;
			}
		}
		PhysicsObject drawn = flag;
		float originX = GlWindow.call(() -> {
			// A wide view makes sure the flag is collected; its origin is only set once it is
			// drawn.
			PhysicsObject.collectRenderable(-100, -100, 100, -100, -100, 100, 100, DT);
			SpriteBatch batch = new SpriteBatch();
			batch.begin();
			PhysicsObject.render(-1, batch, batch.getProjectionMatrix(), 0, 0);
			batch.end();
			batch.dispose();
			// originX is private, so it is read by reflection.
			Field field = PhysicsObject.class.getDeclaredField("originX");
			field.setAccessible(true);
			return field.getFloat(drawn);
		});
		assertEquals(drawn.originalWidth / 2, originX, 0.0001f);
	}

	@Test
	public void anAwakeObjectsEffectPlaysThroughAndEachDestroyLightShinesItsTime() throws Exception {
		GlWindow.call(() -> load("maps/parts.bin"));
		// the burning torch on the keepActive crate c1 starts again when c1 comes into view, then
		// burns on
		ParticleFx torch = level.getParticleEffectList().first();
		GlWindow.call(() -> {
			// 30 frames of 1/60 s are half a second.
			for (int i = 0; i < 30; i++) {
				step(1, null);
				torch.update(DT);
			}
			return null;
		});
		assertEquals(0.5f, torch.getEmitters().first().getPercentComplete(), 0.05f);

		Light first = level.getLights().get("l1");
		Light second = level.getLights().get("l2");
		boolean[] shining = GlWindow.call(() -> {
			// Destroying c1 lights l1 on the next frame, and l1 is off again 30 frames later. Only
			// then is c2 destroyed, to see that l2 still lights.
			PhysicsObject.findByBody(level.getBodies().get("c1")).startDestroy();
			step(1, null);
			boolean firstOn = first.isActive();
			step(30, null);
			boolean firstOff = !first.isActive();
			PhysicsObject.findByBody(level.getBodies().get("c2")).startDestroy();
			step(2, null);
			return new boolean[] { firstOn, firstOff, second.isActive() };
		});
		assertTrue(shining[0]);
		assertTrue(shining[1]);
		assertTrue("the second light shines after the first has faded", shining[2]);
	}

	private static String name(Body body) {
		PhysicsObject object = PhysicsObject.findByBody(body);
		// Bodies with no object or no name give an empty name, so startsWith never meets null.
		return object == null || object.getName() == null ? "" : object.getName();
	}

	@Test
	public void concaveOrLargePolygonsBecomeSeveralConvexFixturesCoveringTheSameArea() {
		Body body = world.createBody(new BodyDef());
		// The L shape is concave with area 3. The decagon of radius 1 has 10 vertices and area 5 *
		// sin 36° ≈ 2.94.
		float[] lShape = { 0, 0, 2, 0, 2, 1, 1, 1, 1, 2, 0, 2 };
		float[] decagon = new float[20];
		for (int i = 0; i < 10; i++) {
			decagon[i * 2] = (float) Math.cos(i * Math.PI / 5);
			decagon[i * 2 + 1] = (float) Math.sin(i * Math.PI / 5);
		}
		for (float[] vertices : new float[][] { lShape, decagon }) {
			Fixture[] fixtures = level.createFixtures(new PolygonMapObject(vertices), body);

			assertTrue(fixtures.length > 1);
			float area = 0;
			for (Fixture fixture : fixtures) {
				PolygonShape shape = (PolygonShape) fixture.getShape();
				float[] piece = new float[shape.getVertexCount() * 2];
				Vector2 v = new Vector2();
				for (int i = 0; i < shape.getVertexCount(); i++) {
					shape.getVertex(i, v);
					piece[i * 2] = v.x;
					piece[i * 2 + 1] = v.y;
				}
				assertTrue(VertexMath.isConvex(new Polygon(piece)));
				area += new Polygon(piece).area();
			}
			// The convex pieces must add up to the area of the whole polygon.
			assertEquals(new Polygon(vertices).area(), area, 0.001f);
		}
	}
}
