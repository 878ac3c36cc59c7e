/*
 * Simulates a water surface as a row of vertically moving segments along the top edge of a Box2D
 * body's fixture, draws it as a mesh, and pushes overlapping bodies with buoyancy and drag. The
 * constructor finds the top and bottom edges of the fixture, adds a chain fixture along the
 * surface when none exists, and sizes the segment grid. The contact callbacks start splashes and
 * register light polygon bodies. Each update ages splashes into segment velocities, steps visible
 * segments, clips the water polygon against every registered body to apply forces, and advances
 * the body's vertical motion. updateMesh must follow update and precede render, and the static
 * scratch vectors are shared by every instance.
 */
package rope;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

import app.physics.PhysicsPool;

import java.util.Iterator;

/**
 * All world-space results are built from segment positions relative to the rest pose plus
 * bodyOffset, so segments never move with the body itself.
 */
public final class Rope {
    /**
     * Zero sentinel: marks uncomputed kernel entries and stands for a disabled force factor or
     * drag.
     */
    public static final int ZERO;
    /**
     * Static scratch vectors shared by all instances; workA first holds the submerged centroid and
     * is later reused as the edge normal, so the centroid must be converted to world space before
     * the edge loop.
     */
    static Vector2 workA;
    static Vector2 relVel;
    static Vector2 workB;
    static Vector2 normalTmp;
    static Vector2 forceTmp;
    static Vector2 edgeA;
    static Vector2 edgeB;
    /**
     * Lowers the surface line below the top vertices and shifts the vertical contact window used
     * when placing splashes.
     */
    float skin;
    /**
     * Density of the body fixture, used as the fluid density for buoyancy and drag; bodies at
     * twice this density or more are only damped, not floated.
     */
    private float baseDensity;
    public float waterDrag;
    public float waterLift;
    public float waterLinearDrag;
    public float maxWaterDrag;
    public float maxWaterLift;
    /**
     * Multiplier of a body's mass for the force caps; zero turns the caps off.
     */
    public float maxWaterForceFactor;
    /**
     * Packed float colors; each vertex stores one of these plus a separate alpha float.
     */
    public float colorBottom;
    public float colorTop;
    public float backgroundBottom;
    public float backgroundTop;
    public float alphaBottom;
    public float alphaTop;
    public float alphaChangeRate;
    /**
     * Always non-negative: taken from upLimit with its sign dropped, and the divisor that turns
     * segment depth into alpha change.
     */
    public float depthScale;
    /**
     * Always non-positive: downLimit with its sign forced negative, used as the lowest allowed
     * surface offset.
     */
    public float maxDepth;
    public float waveAmplitude;
    private float waveFreq;
    /**
     * Limit for splash strength and for every segment velocity.
     */
    private float maxVelocity;
    /**
     * Bodies whose vertical speed is below this start no splash.
     */
    private float minSpeed;
    public float lowerFactor;
    /**
     * Number of intervals across the surface; segments holds one more entry than this.
     */
    int segmentCount;
    /**
     * Number of segments skipped between consecutive points of the polygon used for buoyancy
     * clipping.
     */
    public int step;
    public Array<Segment> segments;
    /**
     * Surface and bottom corners in world space, ordered so each left point has the smaller x.
     */
    private Vector2 leftPoint;
    private Vector2 rightPoint;
    private Vector2 leftBottom;
    private Vector2 rightBottom;
    /**
     * Largest height a segment may sit above or below the average of its neighbours.
     */
    private float stepLimit;
    /**
     * Body position at construction; reset returns the body here and all motion targets are
     * offsets from it.
     */
    private Vector2 restPosition;
    /**
     * Current vertical displacement of the body from restPosition, added to segment heights when
     * drawing or clipping.
     */
    private float bodyOffset;
    /**
     * Motion target as an offset from restPosition and the signed speed used to reach it.
     */
    private float targetY;
    private float targetVelocity;
    /**
     * Held oscillation set by applyInput; inputSign flips after each arrival so the target
     * alternates.
     */
    private float inputSpeed;
    private float inputRange;
    private float inputSign;
    private boolean hasInput;
    private boolean hasChain;
    private Vector2 gravity;
    private Vector2 gravityTmp;
    /**
     * Set by update so updateMesh rebuilds vertex data; cleared after each upload.
     */
    boolean dirty;
    /**
     * Splashes in flight, plus finished ones kept for reuse.
     */
    Array<Splash> activeSplashes;
    Array<Splash> splashPool;
    /**
     * Capacity of activeSplashes before new splashes must replace the weakest one.
     */
    public int forceActiveMax;
    public float waveformFactor;
    /**
     * pendingDelta is the distance still to travel from startY, and lastDelta the distance already
     * covered.
     */
    private float pendingDelta;
    private float startY;
    private float lastDelta;
    boolean moving;
    public boolean backgroundEnabled;
    public float backgroundOffset;
    /**
     * Lazily filled attenuation values indexed by distance in segments; zero entries count as not
     * yet computed.
     */
    float[] kernelCache;
    private float gravityLen;
    private Body body;
    /**
     * The fixture chosen as the water body; its body supplies the water velocity in drag
     * calculations.
     */
    private Fixture anchorFixture;
    /**
     * World vertices of the anchor fixture, held in the shape cache rather than a private copy.
     */
    private Array<Vector2> baseVertices;
    /**
     * Polygon fixtures currently receiving water forces; each qualifying begin-contact adds one
     * entry and each end-contact removes one.
     */
    private Array<Fixture> contactFixtures;
    /**
     * Average height of the two lowest vertices before lowerFactor moves the bottom down.
     */
    private float bottomY;
    private float spacing;
    /**
     * Half-width of the splash kernel in segments, covering about 3 world units.
     */
    private int kernelRadius;
    /**
     * Points in the clipping polygon: the two bottom corners plus every (step+1)-th segment.
     */
    private int meshPoints;
    public Array<Vector2> meshVertices;
    /**
     * Segment count plus three: a bottom-center vertex, the right bottom corner, the surface
     * points right to left, then the left bottom corner.
     */
    private int vertexCount;
    /**
     * Four floats per vertex: x, y, packed color and alpha; colorData has the same layout with
     * background colors.
     */
    private float[] vertexData;
    private float[] colorData;
    private Mesh mesh;

    /**
     * upLimit and downLimit are taken by magnitude, so their signs do not matter. With segments of
     * 2 or less the constructor stops after recording the body, its vertices and its density, and
     * the surface, arrays and mesh are not built.
     */
    public Rope(World world, Body ropeBody, int segments, int step, float lowerFactor, float waveCount, float upLimit, float downLimit, float skin) {
        this.skin = 0.06F;
        this.baseDensity = 1.0F;
        this.waterDrag = 0.25F;
        this.waterLift = 0.25F;
        this.waterLinearDrag = 0.0F;
        this.maxWaterDrag = 2000.0F;
        this.maxWaterLift = 500.0F;
        this.maxWaterForceFactor = 4.0F;
        this.colorBottom = Color.BLUE.toFloatBits();
        this.colorTop = Color.WHITE.toFloatBits();
        this.backgroundBottom = Color.BLUE.toFloatBits();
        this.backgroundTop = Color.BLUE.toFloatBits();
        this.alphaBottom = 0.8F;
        this.alphaTop = 0.6F;
        this.alphaChangeRate = 0.01F;
        this.depthScale = 0.25F;
        this.maxDepth = -0.3F;
        this.waveAmplitude = 0.03F;
        this.waveFreq = 1.0F;
        this.maxVelocity = 2.0F;
        this.minSpeed = 0.2F;
        this.lowerFactor = 0.0F;
        this.segmentCount = 20;
        this.step = 0;
        this.segments = new Array();
        this.leftPoint = new Vector2();
        this.rightPoint = new Vector2();
        this.leftBottom = new Vector2();
        this.rightBottom = new Vector2();
        this.stepLimit = 0.5F;
        this.restPosition = new Vector2();
        this.bodyOffset = 0.0F;
        this.targetY = 0.0F;
        this.targetVelocity = 0.0F;
        this.inputSpeed = 0.0F;
        this.inputRange = 0.0F;
        this.inputSign = -1.0F;
        this.hasInput = false;
        this.hasChain = false;
        this.gravity = new Vector2();
        this.gravityTmp = new Vector2();
        this.dirty = false;
        this.activeSplashes = new Array();
        this.splashPool = new Array();
        this.forceActiveMax = 10;
        this.waveformFactor = 1.0F;
        this.pendingDelta = 0.0F;
        this.startY = 0.0F;
        this.lastDelta = 0.0F;
        this.moving = false;
        this.backgroundEnabled = false;
        this.backgroundOffset = 0.0F;
        Fixture bodyFixture = null;
        this.kernelCache = null;

        // a chain fixture marks an existing surface line; the last other fixture is the body
        Iterator<Fixture> fixtureIterator = ropeBody.getFixtureList().iterator();
        while (fixtureIterator.hasNext()) {
            Fixture candidate = fixtureIterator.next();
            // Strict ordering of the loop means the last non-chain fixture wins when several
            // exist.
            if (candidate != null) {
                if (candidate.getShape() instanceof ChainShape) {
                    this.hasChain = true;
                    continue;
                }

                bodyFixture = candidate;
            }
        }

        // When every fixture is a chain, the first fixture serves as the body.
        if (bodyFixture == null) {
            bodyFixture = ropeBody.getFixtureList().first();
        }

        this.skin = skin;
        this.depthScale = upLimit;
        if (upLimit < 0.0F) {
            this.depthScale = -upLimit;
        }

        this.maxDepth = downLimit;
        if (downLimit > 0.0F) {
            this.maxDepth = -downLimit;
        }

        this.gravity.set(world.getGravity());
        this.gravityLen = this.gravity.len();
        this.body = ropeBody;
        // Making the body kinematic lets it move only through the velocities and transforms set by
        // moveToward and update, unaffected by forces.
        if (ropeBody.getType() != BodyDef.BodyType.KinematicBody) {
            this.body.setType(BodyDef.BodyType.KinematicBody);
        }

        this.restPosition.set(this.body.getPosition());
        this.anchorFixture = bodyFixture;
        // The returned list lives in the shape cache and is overwritten by later calls for the
        // same shape.
        this.baseVertices = pooledWorldPoints(bodyFixture);
        this.contactFixtures = new Array();
        this.baseDensity = bodyFixture.getDensity();
        if (segments <= 2) {
            return;
        }

        this.lowerFactor = lowerFactor;
        Array<Vector2> worldPoints = this.baseVertices;

        // the two highest vertices form the surface line
        float bestValue = -Float.MAX_VALUE;
        int bestIndex = 0;

        // Strict comparison keeps the first index on ties, and the second search excludes it, so
        // two distinct vertices are chosen even when several share the top height.
        for (int index = 0; index < worldPoints.size; ++index) {
            float value = worldPoints.get(index).y;
            if (value > bestValue) {
                bestValue = value;
                bestIndex = index;
            }
        }

        this.leftPoint.set(worldPoints.get(bestIndex));
        float secondValue = -Float.MAX_VALUE;
        int secondIndex = 0;

        for (int index = 0; index < worldPoints.size; ++index) {
            float value = worldPoints.get(index).y;
            if (value > secondValue && index != bestIndex) {
                secondValue = value;
                secondIndex = index;
            }
        }

        this.rightPoint.set(worldPoints.get(secondIndex));
        if (this.rightPoint.x < this.leftPoint.x) {
            Vector2 tmp = new Vector2();
            tmp.set(this.leftPoint);
            this.leftPoint.set(this.rightPoint);
            this.rightPoint.set(tmp);
        }

        // The surface is levelled to the mean top height minus skin; top vertices at 4.9 and 5.1
        // with skin 0.06 give a surface at 4.94.
        this.rightPoint.y = this.leftPoint.y = (this.leftPoint.y + this.rightPoint.y) / 2.0F - this.skin;
        if (!this.hasChain) {
            ChainShape chainShape = new ChainShape();
            // The chain is built in body-local coordinates and copies density, filter, friction,
            // sensor and restitution from the body fixture so contacts behave alike.
            chainShape.createChain(new Vector2[]{this.body.getLocalPoint(this.leftPoint).cpy(), this.body.getLocalPoint(this.rightPoint).cpy()});
            FixtureDef fixtureDef = new FixtureDef();
            fixtureDef.shape = chainShape;
            fixtureDef.density = bodyFixture.getDensity();
            fixtureDef.filter.categoryBits = bodyFixture.getFilterData().categoryBits;
            fixtureDef.filter.groupIndex = bodyFixture.getFilterData().groupIndex;
            fixtureDef.filter.maskBits = bodyFixture.getFilterData().maskBits;
            fixtureDef.friction = bodyFixture.getFriction();
            fixtureDef.isSensor = bodyFixture.isSensor();
            fixtureDef.restitution = bodyFixture.getRestitution();
            this.body.createFixture(fixtureDef);
            this.hasChain = true;
        }

        // the two lowest vertices form the bottom
        float lowestValue = Float.MAX_VALUE;
        int lowestIndex = 0;

        for (int i = 0; i < worldPoints.size; ++i) {
            float value = worldPoints.get(i).y;
            if (value < lowestValue) {
                lowestValue = value;
                lowestIndex = i;
            }
        }

        this.leftBottom.set(worldPoints.get(lowestIndex));
        float secondLowestValue = Float.MAX_VALUE;
        int secondLowestIndex = 0;

        for (int i = 0; i < worldPoints.size; ++i) {
            float value = worldPoints.get(i).y;
            if (value < secondLowestValue && i != lowestIndex) {
                secondLowestValue = value;
                secondLowestIndex = i;
            }
        }

        this.rightBottom.set(worldPoints.get(secondLowestIndex));
        if (this.rightBottom.x < this.leftBottom.x) {
            Vector2 bottomTmp = new Vector2();
            bottomTmp.set(this.leftBottom);
            this.leftBottom.set(this.rightBottom);
            this.rightBottom.set(bottomTmp);
        }

        float averageY = (this.leftBottom.y + this.rightBottom.y) / 2.0F;
        this.leftBottom.y = averageY;
        this.rightBottom.y = averageY;
        // bottomY keeps the averaged bottom; only the two corner points are lowered below.
        this.bottomY = averageY;

        // lowerFactor moves the bottom down by a fraction of the depth; with a top at 5, a bottom
        // at 1 and lowerFactor 0.5 the bottom ends up at -1.
        float drop = (this.leftPoint.y - this.leftBottom.y) * this.lowerFactor;
        this.leftBottom.y = this.leftBottom.y - drop;
        this.rightBottom.y -= drop;
        this.segmentCount = segments;
        // A 6-unit surface with 20 segments gives spacing 0.3; the first loop then raises the
        // count to 30 for spacing 0.2, and the second loop lowers it again if the spacing falls
        // under 0.15.
        this.spacing = (this.rightPoint.x - this.leftPoint.x) / segments;

        while (this.spacing > 0.2F) {
            ++this.segmentCount;
            this.spacing = (this.rightPoint.x - this.leftPoint.x) / this.segmentCount;
        }

        while (this.spacing < 0.15F) {
            --this.segmentCount;
            this.spacing = (this.rightPoint.x - this.leftPoint.x) / this.segmentCount;
        }

        // Integer division caps the step at a quarter of the segment count, e.g. 7 for 30
        // segments.
        this.step = (int) MathUtils.clamp(step, 0.0F, this.segmentCount / 4);

        int meshStep;
        // Raises step until the clipping polygon has at most 20 surface points; with 30 segments,
        // step 0 would give 31 points, so step becomes 1 for 16 points.
        for (meshStep = this.segmentCount; meshStep / (this.step + 1) + 1 > 20; meshStep = this.segmentCount) {
            ++this.step;
        }

        // Rounds the count up to a multiple of step+1 so buildRopePoints ends exactly at segment
        // 0; 31 segments with step 1 become 32.
        int modulus = meshStep % (this.step + 1);
        if (modulus != 0) {
            this.segmentCount = meshStep - modulus + this.step + 1;
            this.spacing = (this.rightPoint.x - this.leftPoint.x) / this.segmentCount;
        }

        this.kernelRadius = (int) (3.0F / this.spacing);
        // Example: 32 segments with step 1 give 16 + 1 surface points plus 2 bottom corners, 19 in
        // all.
        this.meshPoints = this.segmentCount / (this.step + 1) + 1 + 2;
        float waves = waveCount;
        // Integer division, so 20 segments allow at most 3 waves before the lower bound applies.
        float maxWaves = this.segmentCount / 6;
        if (waveCount > maxWaves) {
            waves = maxWaves;
        }

        if (waves < 3.3333333F) {
            waves = 3.3333333F;
        }

        // With waves at the lower bound and 20 segments this gives 3.3333333 / 6.6666665 * 20 / 20
        // = 0.5.
        this.waveFreq = waves / 6.6666665F * 20.0F / this.segmentCount;
        this.segments = new Array();

        // Segments run from leftPoint.x in steps of spacing, all starting at the surface height.
        for (int i = 0; i <= this.segmentCount; ++i) {
            Segment segment = new Segment(this.leftPoint.y, this.depthScale, this.maxDepth);
            segment.position.set(this.spacing * i + this.leftPoint.x, this.leftPoint.y);
            this.segments.add(segment);
        }

        this.meshVertices = new Array(this.meshPoints);
        this.vertexCount = this.segments.size + 2 + 1;
        this.vertexData = new float[this.vertexCount * 4];
        this.colorData = new float[this.vertexCount * 4];
        this.dirty = true;
        // Fills meshVertices before the mesh exists, since updateMesh reads the bottom corners
        // from it.
        this.buildRopePoints();
        // The mesh has no indices; render draws vertices in the order updateMesh writes them.
        this.mesh = new Mesh(Mesh.VertexDataType.VertexArray, false, this.vertexCount, 0, new VertexAttribute[]{new VertexAttribute(1, 2, "vertex_positions"), new VertexAttribute(4, 4, "quad_colors"), new VertexAttribute(32, 1, "s")});
    }

    /**
     * Uses the other body's center and size to find which segments it overlaps, and starts a
     * splash centred on their average index.
     */
    private void spawnSplash(Fixture contactFixture, boolean highImpact) {
        Vector2 linearVelocity = contactFixture.getBody().getLinearVelocity();
        float strength = linearVelocity.y;
        float maxVelocity = this.maxVelocity;
        // Strength is the vertical velocity clamped to maxVelocity: -3 with a limit of 2 becomes
        // -2.
        if (Math.abs(linearVelocity.y) > maxVelocity) {
            strength = linearVelocity.y > 0.0F ? maxVelocity : -maxVelocity;
        }

        // The speed test uses the unclamped velocity, so any body faster than minSpeed qualifies.
        if (Math.abs(linearVelocity.y) < this.minSpeed) {
            return;
        }

        Splash splash = null;
        if (this.activeSplashes.size >= this.forceActiveMax) {
            // when full, the weakest remaining splash is reused
            float bestStrength = Float.MAX_VALUE;

            Iterator<Splash> splashIterator = this.activeSplashes.iterator();
            while (splashIterator.hasNext()) {
                Splash activeSplash = splashIterator.next();
                // Score is the strength still left: strength 2, lifetime 1.5 and age 0.75 score
                // 1.0.
                float score = Math.abs(activeSplash.strength) * (activeSplash.lifetime - activeSplash.age) / activeSplash.lifetime;
                if (bestStrength > score) {
                    splash = activeSplash;
                    bestStrength = score;
                }
            }

            // A new splash weaker than the weakest remaining one is dropped; otherwise that
            // weakest splash is overwritten below.
            if (Math.abs(strength) < Math.abs(bestStrength)) {
                return;
            }
        }

        Vector2 worldCenter = contactFixture.getBody().getWorldCenter();
        Shape shape = contactFixture.getShape();
        float shapeWidth = PhysicsPool.getShapeWidth(shape);
        float fixtureHeight = PhysicsPool.getFixtureHeight(contactFixture);
        // The larger of the shape width and fixture height serves as the side of a square contact
        // box.
        float width = Math.max(shapeWidth, fixtureHeight);
        int sum = 0;
        int count = 0;

        // average index of the segments overlapping the contact body
        for (int i = 0; i < this.segments.size; ++i) {
            Segment segment = this.segments.get(i);
            Vector2 segmentPos = segment.position;
            float half = width / 2.0F;
            // Horizontal overlap is widened by one spacing on each side so a narrow body still
            // touches at least its nearest segments.
            if (segmentPos.x + this.spacing >= worldCenter.x - half && segmentPos.x - this.spacing <= worldCenter.x + half) {
                float segTop = segment.height / 2.0F + segmentPos.y;
                float segBot = segmentPos.y - segment.height / 2.0F;
                // The box is shifted down by bodyOffset and skin to compare against segment
                // positions, which are relative to the rest pose.
                float contactTop = worldCenter.y - this.bodyOffset + half - this.skin;
                float contactBot = worldCenter.y - this.bodyOffset - half - this.skin;
                if (segTop >= contactBot && segBot <= contactTop) {
                    sum += i;
                    ++count;
                }
            }
        }

        // With no overlapping segment no splash starts, and a splash chosen for replacement is
        // left untouched.
        if (count <= 0) {
            return;
        }

        // Integer average: overlapping indices 4, 5, 6 and 7 give 22 / 4 = 5.
        int centerIndex = sum / count;
        // A fresh splash comes from the end of the pool when possible, avoiding allocation.
        if (splash == null) {
            if (this.splashPool.size == 0) {
                splash = new Splash();
            } else {
                splash = this.splashPool.get(this.splashPool.size - 1);
                this.splashPool.removeIndex(this.splashPool.size - 1);
            }

            this.activeSplashes.add(splash);
        }
        splash.strength = strength;
        splash.centerIndex = centerIndex;
        splash.age = 0.0F;

        float spreadBase = highImpact ? 9.0F : 6.0F;
        // Drag above 0.25 slows the fronts: waterDrag 0.5 halves the spread to 3, or 4.5 for a
        // high impact.
        float spreadScale = this.waterDrag > 0.25F ? this.waterDrag / 0.25F : 1.0F;
        splash.spread = spreadBase / spreadScale;
        splash.lifetime = highImpact ? 2.25F : 1.5F;
        // -1 matches no radius, so the first update after spawning always applies an impulse.
        splash.lastRadius = -1;
    }

    /**
     * Same splash rules as spawnSplash, but the center comes from the contact point and its speed
     * includes the body's rotation at that point.
     */
    private void spawnSplashOnChain(Fixture contactFixture, Vector2[] contactPoint, boolean highImpact) {
        Vector2 point = contactPoint.length > 0 ? contactPoint[0] : contactFixture.getBody().getWorldCenter();
        // Without a chain fixture, contacts below the lowest surface reach (rest surface plus
        // offset plus the negative maxDepth) start no splash.
        if (!this.hasChain && point.y < this.leftPoint.y + this.bodyOffset + this.maxDepth) {
            return;
        }

        Vector2 linearVelocity = contactFixture.getBody().getLinearVelocityFromWorldPoint(point);
        float strength = linearVelocity.y;
        float maxVelocity = this.maxVelocity;
        if (Math.abs(linearVelocity.y) > maxVelocity) {
            strength = linearVelocity.y > 0.0F ? maxVelocity : -maxVelocity;
        }

        if (Math.abs(linearVelocity.y) < this.minSpeed) {
            return;
        }

        Splash splash = null;
        if (this.activeSplashes.size >= this.forceActiveMax) {
            float bestStrength = Float.MAX_VALUE;

            Iterator<Splash> splashIterator = this.activeSplashes.iterator();
            while (splashIterator.hasNext()) {
                Splash activeSplash = splashIterator.next();
                float score = Math.abs(activeSplash.strength) * (activeSplash.lifetime - activeSplash.age) / activeSplash.lifetime;
                if (bestStrength > score) {
                    splash = activeSplash;
                    bestStrength = score;
                }
            }

            if (Math.abs(strength) < Math.abs(bestStrength)) {
                return;
            }
        }
        // Index from the contact x: 1.3 units right of leftPoint with spacing 0.2 gives 6, clamped
        // into the segment range.
        int centerIndex = (int) MathUtils.clamp((int) ((point.x - this.leftPoint.x) / this.spacing), 0.0F, this.segments.size - 1);
        if (splash == null) {
            if (this.splashPool.size == 0) {
                splash = new Splash();
            } else {
                splash = this.splashPool.get(this.splashPool.size - 1);
                this.splashPool.removeIndex(this.splashPool.size - 1);
            }

            this.activeSplashes.add(splash);
        }

        splash.strength = strength;
        splash.centerIndex = centerIndex;
        splash.age = 0.0F;

        float spreadBase = highImpact ? 9.0F : 6.0F;
        float spreadScale = this.waterDrag > 0.25F ? this.waterDrag / 0.25F : 1.0F;
        splash.spread = spreadBase / spreadScale;
        splash.lifetime = highImpact ? 2.25F : 1.5F;
        splash.lastRadius = -1;
    }

    /**
     * Builds the water polygon used for clipping: left bottom, right bottom, then surface points
     * from right to left, which is counter-clockwise with y up.
     */
    private Array<Vector2> buildRopePoints() {
        if (this.meshVertices.size < this.meshPoints) {
            for (int i = 0; i < this.meshPoints; ++i) {
                this.meshVertices.add(new Vector2());
            }
        } else if (this.meshVertices.size > this.meshPoints) {
            this.meshVertices.removeRange(this.meshPoints, this.meshVertices.size - 1);
        }

        this.meshVertices.get(0).set(this.leftBottom);
        this.meshVertices.get(1).set(this.rightBottom);

        for (int i = 0; i < this.meshPoints - 2; ++i) {
            // With 32 segments and step 1 the surface points are segments 32, 30, …, 0.
            Segment seg = this.segments.get(this.segments.size - 1 - (this.step + 1) * i);
            // bodyOffset lifts the rest-relative segment heights into world space.
            this.meshVertices.get(i + 2).set(seg.position.x, seg.position.y + this.bodyOffset);
        }

        return this.meshVertices;
    }

    /**
     * Converts a fixture's local vertices to world space in place inside its cached vertex list; a
     * later call for the same shape overwrites the points an earlier caller holds.
     */
    private static Array<Vector2> pooledWorldPoints(Fixture fixture) {
        Body body = fixture.getBody();
        Vector2[] local = PhysicsPool.getVertices(fixture);
        Shape shape = fixture.getShape();
        Array<Vector2> out = PhysicsPool.shapeCache.containsKey(shape) ? PhysicsPool.shapeCache.get(shape).vertexList : null;

        for (int i = 0; i < local.length; ++i) {
            Vector2 worldVertex = body.getWorldPoint(local[i]);
            out.get(i).set(worldVertex);
        }

        return out;
    }

    /**
     * Starts a vertical move of the body toward targetYIn, measured from restPosition; update
     * stops it on arrival.
     */
    private void moveToward(float speed, float targetYIn) {
        this.targetVelocity = speed;
        this.targetY = targetYIn;
        // Zero speed stops the body and ends any move.
        if (speed == 0.0F) {
            this.body.setLinearVelocity(0.0F, 0.0F);
            this.moving = false;
            return;
        }

        if (targetYIn < 0.0F) {
            // Targets below the bottom are raised to just above it: top 5 and bottom 1 give a
            // floor of -4, so a target of -6 becomes -3.8.
            float floor = this.bottomY - this.leftPoint.y;
            if (targetYIn < floor) {
                this.targetY = floor + 0.2F;
            }
        }

        this.startY = this.body.getPosition().y;
        // Already at the target: nothing to travel, so the body is halted.
        if (this.startY - this.restPosition.y == this.targetY) {
            this.pendingDelta = 0.0F;
            this.body.setLinearVelocity(0.0F, 0.0F);
            this.lastDelta = 0.0F;
            this.moving = false;
            return;
        }

        this.lastDelta = 0.0F;
        // Example: rest y 10, body at 10.5 and target 1 leave 0.5 to travel upward, so the speed
        // is made positive.
        this.pendingDelta = this.targetY - (this.startY - this.restPosition.y);
        if (this.pendingDelta > 0.0F) {
            this.targetVelocity = Math.abs(this.targetVelocity);
        } else {
            this.targetVelocity = -Math.abs(this.targetVelocity);
        }

        this.body.setLinearVelocity(0.0F, this.targetVelocity);
        this.moving = true;
    }

    /**
     * With a chain present only contacts on the chain splash, and those do nothing more; contacts
     * on the body fixture skip the splash and go to the force setup. Without a chain each contact
     * does both. Bodies at twice the base density or more get waterDrag as linear damping when
     * they have none, and lighter polygons with three or more vertices are registered for
     * buoyancy.
     */
    public final void onContact(Fixture thisFixture, Fixture otherFixture, boolean highImpact) {
        if (this.hasChain) {
            Shape shape = thisFixture.getShape();
            if (shape instanceof ChainShape) {
                this.spawnSplash(otherFixture, highImpact);
                return;
            }
        } else {
            this.spawnSplash(otherFixture, highImpact);
        }

        if (otherFixture.getDensity() >= this.baseDensity * 2.0F) {
            if (otherFixture.getBody().getLinearDamping() == 0.0F) {
                otherFixture.getBody().setLinearDamping(this.waterDrag);
            }

        } else {
            Shape shape = otherFixture.getShape();
            if (shape instanceof PolygonShape) {
                PolygonShape poly = (PolygonShape) shape;
                if (poly.getVertexCount() > 2) {
                    this.contactFixtures.add(otherFixture);
                }
            }

        }
    }

    /**
     * Same dispatch as onContact, but splashes are placed from the given contact points.
     */
    public final void onContactWithPoints(Fixture thisFixture, Fixture otherFixture, Vector2[] contactPoint, boolean highImpact) {
        if (this.hasChain) {
            Shape shape = thisFixture.getShape();
            if (shape instanceof ChainShape) {
                this.spawnSplashOnChain(otherFixture, contactPoint, highImpact);
                return;
            }
        } else {
            this.spawnSplashOnChain(otherFixture, contactPoint, highImpact);
        }

        if (otherFixture.getDensity() >= this.baseDensity * 2.0F) {
            if (otherFixture.getBody().getLinearDamping() == 0.0F) {
                otherFixture.getBody().setLinearDamping(this.waterDrag);
            }

        } else {
            Shape shape = otherFixture.getShape();
            if (shape instanceof PolygonShape) {
                PolygonShape poly = (PolygonShape) shape;
                if (poly.getVertexCount() > 2) {
                    this.contactFixtures.add(otherFixture);
                }
            }

        }
    }

    /**
     * Chain contacts never register a fixture, so only body-fixture contacts remove one.
     */
    public final void endContact(Fixture thisFixture, Fixture otherFixture) {
        if (this.hasChain) {
            Shape shape = thisFixture.getShape();
            if (shape instanceof ChainShape) {
                return;
            }
        }

        this.contactFixtures.removeValue(otherFixture, false);
    }

    public final void dispose() {
        // Clearing the reference makes repeated calls harmless.
        if (this.mesh != null) {
            this.mesh.dispose();
            this.mesh = null;
        }

    }

    /**
     * Rebuilds vertex data only when update marked it dirty, then uploads either the water colors
     * or the background colors on every call.
     */
    public final void updateMesh(float time, boolean simpleColor) {
        if (this.dirty) {
            // Vertex 0 sits at the middle of the bottom edge and is the first point of the drawn
            // outline around the water.
            this.vertexData[0] = (this.meshVertices.get(0).x + this.meshVertices.get(1).x) / 2.0F;
            this.vertexData[1] = this.meshVertices.get(0).y;
            this.vertexData[2] = this.colorBottom;
            this.vertexData[3] = this.alphaBottom;
            this.vertexData[4] = this.meshVertices.get(1).x;
            this.vertexData[5] = this.meshVertices.get(1).y;
            this.vertexData[6] = this.colorBottom;
            this.vertexData[7] = this.alphaBottom;
            int vertexIndex = 8;

            int segIndex;
            float x;
            float y;
            float t;
            float alpha;
            for (segIndex = 0; segIndex <= this.segmentCount; ++segIndex) {
                Vector2 pos = this.segments.get(this.segmentCount - segIndex).position;
                x = pos.x;
                y = pos.y + this.bodyOffset;
                // Each point gets a phase proportional to its index, so the added sine ripple
                // travels along the surface as time advances.
                t = segIndex * 1.8849556F;
                this.vertexData[vertexIndex++] = x;
                this.vertexData[vertexIndex++] = y + MathUtils.sin(t * this.waveFreq + time) * this.waveAmplitude;
                this.vertexData[vertexIndex++] = this.colorTop;
                // Depth relative to the rest surface, in units of depthScale; a segment 0.25 below
                // with depthScale 0.25 gives -1 and alpha 0.6 + 0.01 = 0.61.
                alpha = (pos.y - this.leftPoint.y) / this.depthScale;
                if (alpha != 0.0F) {
                    this.vertexData[vertexIndex++] = MathUtils.clamp(this.alphaTop - this.alphaChangeRate * alpha, 0.0F, 1.0F);
                } else {
                    this.vertexData[vertexIndex++] = this.alphaTop;
                }
            }

            this.vertexData[vertexIndex++] = this.meshVertices.get(0).x;
            this.vertexData[vertexIndex++] = this.meshVertices.get(0).y;
            this.vertexData[vertexIndex++] = this.colorBottom;
            this.vertexData[vertexIndex++] = this.alphaBottom;
            int length = this.vertexData.length / 4;

            for (segIndex = 0; segIndex < length; ++segIndex) {
                this.colorData[segIndex * 4] = this.vertexData[segIndex * 4];
                this.colorData[segIndex * 4 + 1] = this.vertexData[segIndex * 4 + 1] + this.backgroundOffset;
                // The bottom-center, right-bottom and left-bottom vertices take backgroundBottom;
                // surface points take backgroundTop.
                int edgeIndex = segIndex != 0 && segIndex != 1 && segIndex != length - 1 ? 0 : 1;
                this.colorData[segIndex * 4 + 2] = edgeIndex != 0 ? this.backgroundBottom : this.backgroundTop;
                this.colorData[segIndex * 4 + 3] = 0.96F;
            }
        }

        if (simpleColor) {
            this.mesh.setVertices(this.colorData, 0, this.colorData.length);
        } else {
            this.mesh.setVertices(this.vertexData, 0, this.vertexData.length);
        }

        this.dirty = false;
    }

    /**
     * The first call draws every vertex from the bottom center; the second draws only the surface
     * points, indices 2 to segments.size + 1. updateMesh must have uploaded data first.
     */
    public final void render(ShaderProgram shader) {
        this.mesh.render(shader, 6, 0, this.vertexCount);
        this.mesh.render(shader, 3, 2, this.vertexCount - 3);
    }

    /**
     * Runs in four stages: splash impulses, segment steps, water forces on registered bodies, then
     * body motion. Segments outside the given view rectangle receive no impulses and are not
     * stepped.
     */
    public final void update(float delta, float viewLeft, float viewBottom, float viewRight, float viewTop) {
        if (this.segments != null) {
            for (int i = 0; i < this.activeSplashes.size; ++i) {
                Splash splash = this.activeSplashes.get(i);
                splash.age += delta;
                if (splash.age >= splash.lifetime) {
                    splash.age = 0.0F;
                    splash.lastRadius = -1;
                    // Decrementing i keeps the next splash from being skipped after removal; the
                    // finished splash returns to the pool.
                    this.activeSplashes.removeIndex(i--);
                    this.splashPool.add(splash);
                } else {
                    float decay = splash.lifetime - splash.age;
                    // Fronts move outward at spread units per second: age 0.5, spread 6 and
                    // spacing 0.2 put them about 15 segments from the center.
                    int radius = (int) (splash.age * splash.spread / this.spacing);
                    // Impulses are applied only when the fronts reach a new segment, so each ring
                    // position is pushed once.
                    if (radius != splash.lastRadius) {
                        splash.lastRadius = radius;
                        // Strength fades linearly to zero over the splash lifetime.
                        float strength = splash.strength * decay / splash.lifetime;
                        float impulse = strength / this.kernelRadius * 2.5F / splash.spread * 8.0F;
                        int left = splash.centerIndex - radius;
                        int right = splash.centerIndex + radius;
                        int size;
                        // fronts running past either end are reflected back
                        if (left >= -this.kernelRadius / 2) {
                            size = this.segments.size;
                            if (left > this.kernelRadius / 2 + size) {
                                left = size - (left - size) + this.kernelRadius;
                            }
                        } else {
                            left = -left - this.kernelRadius;
                        }

                        if (right >= -this.kernelRadius / 2) {
                            size = this.segments.size;
                            if (right > this.kernelRadius / 2 + size) {
                                right = size - (right - size) + this.kernelRadius;
                            }
                        } else {
                            right = -right - this.kernelRadius;
                        }

                        // Each front spreads its impulse over 2·kernelRadius + 1 segments,
                        // weighted by attenuation of the distance.
                        for (int offset = -this.kernelRadius; offset <= this.kernelRadius; ++offset) {
                            int leftIndex = offset + left;
                            if (leftIndex >= 0 && leftIndex < this.segments.size) {
                                Segment segment = this.segments.get(leftIndex);
                                if (!(segment.position.x < viewLeft) && !(segment.position.x > viewRight) && !(segment.position.y < viewBottom) && !(segment.position.y > viewTop)) {
                                    segment.velocity = MathUtils.clamp(segment.velocity + this.attenuation(Math.abs(offset)) * impulse, -this.maxVelocity, this.maxVelocity);
                                }
                            }
                            // The right front is pushed whether or not the left one is.
                            int rightIndex = offset + right;
                            if (rightIndex >= 0 && rightIndex < this.segments.size) {
                                Segment segment = this.segments.get(rightIndex);
                                if (!(segment.position.x < viewLeft) && !(segment.position.x > viewRight) && !(segment.position.y < viewBottom) && !(segment.position.y > viewTop)) {
                                    // When both fronts coincide, as at radius 0, the segment
                                    // already pushed through the left front is not pushed again;
                                    // the clamp still applies.
                                    if (right != left) {
                                        segment.velocity += this.attenuation(Math.abs(offset)) * impulse;
                                    }

                                    if (segment.velocity > this.maxVelocity) {
                                        segment.velocity = this.maxVelocity;
                                    } else if (segment.velocity < -this.maxVelocity) {
                                        segment.velocity = -this.maxVelocity;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (this.segments != null) {
            for (int i = 0; i < this.segments.size; ++i) {
                Segment seg = this.segments.get(i);
                float px = seg.position.x;
                float py = seg.position.y;
                if (!(px < viewLeft) && !(px > viewRight) && !(py < viewBottom) && !(py > viewTop)) {
                    // Segments are stepped left to right, so the left neighbour in the smoothing
                    // average has already moved this frame.
                    seg.step(delta);
                    if (i > 0 && i < this.segments.size - 1) {
                        // limit the height difference to the neighbours' average
                        float average = (this.segments.get(i - 1).position.y + this.segments.get(i + 1).position.y) / 2.0F;
                        float diff = seg.position.y - average;
                        // Example: neighbours at 1.0 and 1.2 average 1.1; with stepLimit 0.2 a
                        // segment at 1.5 is pulled down to 1.3.
                        if (diff > this.stepLimit) {
                            seg.position.y = average + this.stepLimit;
                        } else if (diff < -this.stepLimit) {
                            seg.position.y = average - this.stepLimit;
                        }
                    }
                }
            }
        }

        if (this.contactFixtures.size > 0) {
            // Entries of the clipped polygon may be these same meshVertices objects, which is why
            // they are converted back to world space after the area pass.
            Array<Vector2> ropePolygon = this.buildRopePoints();
            Iterator<Fixture> fixtureIterator = this.contactFixtures.iterator();

            while (fixtureIterator.hasNext()) {
                Fixture otherFixture = fixtureIterator.next();
                // Sleeping or inactive bodies get no water forces.
                if (otherFixture.getBody().isAwake() && otherFixture.getBody().isActive()) {
                    Array<Vector2> otherPolygon = pooledWorldPoints(otherFixture);
                    // PolygonClipper's static buffers hold the working polygon; output starts as
                    // the whole water polygon and shrinks with each clipping edge.
                    PolygonClipper.output.clear();
                    PolygonClipper.output.addAll(ropePolygon);
                    Array<Vector2> clipped;
                    if (otherPolygon.size != 0) {
                        // clip the water polygon against every edge of the other fixture
                        Vector2 a = otherPolygon.get(otherPolygon.size - 1);
                        Iterator<Vector2> edgeIterator = otherPolygon.iterator();
                        int poolIndex = 0;

                        while (edgeIterator.hasNext()) {
                            Vector2 b = edgeIterator.next();
                            if (PolygonClipper.output.size == 0) {
                                break;
                            }

                            PolygonClipper.input.clear();
                            PolygonClipper.input.addAll(PolygonClipper.output);
                            PolygonClipper.output.clear();
                            Vector2 s = PolygonClipper.input.get(PolygonClipper.input.size - 1);
                            Iterator<Vector2> inputIterator = PolygonClipper.input.iterator();

                            while (inputIterator.hasNext()) {
                                Vector2 e = inputIterator.next();
                                ++poolIndex;
                                Vector2 scratch;
                                // Each input vertex reserves its own pool slot; poolIndex keeps
                                // rising across all edges, so intersection points from earlier
                                // edges are not overwritten.
                                if (poolIndex < PolygonClipper.pool.size) {
                                    scratch = PolygonClipper.pool.get(poolIndex);
                                } else {
                                    scratch = new Vector2();
                                    PolygonClipper.pool.add(scratch);
                                }

                                // The four Sutherland–Hodgman cases: in→in keeps e, out→in adds
                                // the crossing and e, in→out adds only the crossing, out→out adds
                                // nothing.
                                if (PolygonClipper.isInside(e, a, b)) {
                                    if (!PolygonClipper.isInside(s, a, b)) {
                                        PolygonClipper.output.add(PolygonClipper.intersect(a, b, s, e, scratch));
                                    }

                                    PolygonClipper.output.add(e);
                                } else if (PolygonClipper.isInside(s, a, b)) {
                                    PolygonClipper.output.add(PolygonClipper.intersect(a, b, s, e, scratch));
                                }

                                s = e;
                            }

                            a = b;
                        }

                        clipped = PolygonClipper.output;
                    } else {
                        PolygonClipper.output.clear();
                        clipped = PolygonClipper.output;
                    }

                    if (clipped.size != 0) {
                        Vector2 localCentroid = workA;
                        Iterator<Vector2> pointIterator = clipped.iterator();

                        while (pointIterator.hasNext()) {
                            Vector2 p = pointIterator.next();
                            // Points go to body-local space so area and centroid come from the
                            // water body's frame.
                            p.set(this.body.getLocalPoint(p));
                        }

                        // area and centroid of the submerged polygon in local space
                        int count = clipped.size;
                        float area;
                        if (count >= 3) {
                            localCentroid.set(0.0F, 0.0F);
                            Vector2 temp = PolygonClipper.edgeTemp;
                            area = 0.0F;
                            int i = 0;

                            while (i < count) {
                                temp.set(0.0F, 0.0F);
                                Vector2 a = clipped.get(i);
                                Vector2 b;
                                if (++i < count) {
                                    b = clipped.get(i);
                                } else {
                                    b = clipped.get(0);
                                }

                                float partial = a.crs(b) / 2.0F;
                                area += partial;
                                localCentroid.add(temp.add(a).add(b).scl(0.33333334F * partial));
                            }

                            // A clockwise or degenerate polygon gives area at or below this
                            // threshold and is treated as zero, so it gets no buoyancy though the
                            // edge forces below still run.
                            if (area > 1.1920929E-7F) {
                                localCentroid.scl(1.0F / area);
                            } else {
                                area = 0.0F;
                            }
                        } else {
                            area = 0.0F;
                        }

                        pointIterator = clipped.iterator();

                        // Restores world coordinates in place, which also returns shared
                        // meshVertices points to their original values.
                        while (pointIterator.hasNext()) {
                            Vector2 pt = pointIterator.next();
                            pt.set(this.body.getWorldPoint(pt));
                        }

                        // Converted before the edge loop, which reuses workA for the edge normal.
                        Vector2 worldCentroid = this.body.getWorldPoint(localCentroid);
                        Body otherBody = otherFixture.getBody();
                        Body ropeBody = this.anchorFixture.getBody();
                        this.gravityTmp.set(this.gravity);
                        // Cap for each edge force: mass times maxWaterForceFactor times the
                        // gravity magnitude.
                        float maxForce = otherBody.getMass() * this.maxWaterForceFactor * this.gravityLen;
                        // Buoyancy is density times submerged area, capped by the body mass times
                        // maxWaterForceFactor when maxWaterForceFactor is non-zero.
                        float buoyancyMagnitude = this.baseDensity * area;
                        if (this.maxWaterForceFactor != ZERO) {
                            buoyancyMagnitude = Math.min(buoyancyMagnitude, otherBody.getMass() * this.maxWaterForceFactor);
                        }

                        // Pushes opposite to gravity: gravity (0, -10), base density 1 and area
                        // 0.5 give a force of (0, 5).
                        forceTmp.set(-this.gravity.x * buoyancyMagnitude, -this.gravity.y * buoyancyMagnitude);
                        otherBody.applyForce(forceTmp, worldCentroid, true);
                        if (this.waterLinearDrag != ZERO) {
                            // Rotating gravity (0, -10) a quarter-turn counter-clockwise gives
                            // (10, 0), so this is a constant push along +x of size
                            // waterLinearDrag.
                            otherBody.applyForce(this.gravityTmp.rotate90(1).nor().scl(this.waterLinearDrag), worldCentroid, true);
                        }

                        // drag and lateral lift on every edge facing the flow
                        int edgeCount = clipped.size;
                        int i = 0;

                        while (i < edgeCount) {
                            Vector2 a = clipped.get(i);
                            i++;
                            Vector2 b = clipped.get(i % edgeCount);
                            edgeA.set(a);
                            edgeB.set(b);
                            Vector2 midpoint = edgeA.add(b).scl(0.5F);
                            // Velocity of the body relative to the water body at the edge
                            // midpoint; its squared length is kept before normalising.
                            relVel.set(otherBody.getLinearVelocityFromWorldPoint(midpoint).sub(ropeBody.getLinearVelocityFromWorldPoint(midpoint)));
                            float relSpeed2 = relVel.len2();
                            relVel.nor();
                            Vector2 edge = edgeB.sub(a);
                            float edgeLen = edge.len();
                            edge.nor();
                            // Rotating the edge clockwise gives the outward normal of a
                            // counter-clockwise polygon, so only edges leading into the motion get
                            // drag.
                            workA.set(edge.y, -edge.x);
                            float vDotNormal = workA.dot(relVel);
                            if (vDotNormal >= 0.0F) {
                                float edgeFactor = edgeLen * this.baseDensity * relSpeed2;
                                // Drag grows with edge length, density, squared relative speed and
                                // how squarely the edge meets the flow, capped at maxWaterDrag.
                                float dragMag = Math.min(this.waterDrag * vDotNormal * edgeFactor, this.maxWaterDrag);
                                Vector2 dragForce = workB.set(relVel).scl(-dragMag);
                                if (this.maxWaterForceFactor != ZERO) {
                                    // Each drag or lateral force is capped at mass times
                                    // maxWaterForceFactor times gravity.
                                    float ratio = maxForce / dragForce.len();
                                    if (ratio < 1.0F) {
                                        dragForce.scl(ratio);
                                    }
                                }

                                otherBody.applyForce(dragForce, midpoint, true);
                                // Lift acts perpendicular to the relative velocity and scales with
                                // how much the edge lies along the flow, capped at maxWaterLift.
                                float lateralMag = Math.min(edge.dot(relVel) * vDotNormal * this.waterLift * edgeFactor, this.maxWaterLift);
                                normalTmp.set(-relVel.y, relVel.x);
                                Vector2 lateralForce = normalTmp.scl(lateralMag);
                                if (this.maxWaterForceFactor != ZERO) {
                                    float ratio = maxForce / lateralForce.len();
                                    if (ratio < 1.0F) {
                                        lateralForce.scl(ratio);
                                    }
                                }

                                otherBody.applyForce(lateralForce, midpoint, true);
                            }
                        }
                    }
                }
            }
        }

        if (this.moving) {
            // bodyOffset follows the body each frame so the surface is drawn and clipped where the
            // body now is.
            this.bodyOffset = this.body.getPosition().y - this.restPosition.y;
            this.lastDelta = this.body.getPosition().y - this.startY;
            // Arrival when the covered distance reaches the pending one; the body is snapped
            // exactly onto the target to drop any overshoot.
            if (Math.abs(this.pendingDelta) <= Math.abs(this.lastDelta)) {
                this.body.setTransform(this.body.getPosition().x, this.startY + this.pendingDelta, this.body.getAngle());
                if (this.hasInput) {
                    // With input held the surface alternates between going up and down by inputRange
                    // around the target.
                    this.moveToward(this.inputSpeed, this.targetY - this.inputSign * this.inputRange);
                    this.inputSign = -this.inputSign;
                } else {
                    this.moveToward(0.0F, 0.0F);
                }
            }
        }

        // Marks the mesh for rebuilding on the next updateMesh.
        this.dirty = true;
    }

    /**
     * Moves toward target without setting hasInput, so the motion stops on arrival unless
     * applyInput had started an oscillation.
     */
    public final void setInput(float speed, float target) {
        this.inputSign = -1.0F;
        this.moveToward(speed, target);
    }

    /**
     * distance must lie within 0..kernelRadius; an entry whose value is exactly zero is recomputed
     * on each call.
     */
    final float attenuation(int distance) {
        if (this.kernelCache == null) {
            this.kernelCache = new float[this.kernelRadius + 1];

            for (int i = 0; i <= this.kernelRadius; ++i) {
                this.kernelCache[i] = ZERO;
            }
        }

        if (this.kernelCache[distance] != ZERO) {
            return this.kernelCache[distance];
        } else {
            // damped cosine of the distance along the surface
            float normalized = distance * this.spacing;
            // Example with waveformFactor 1: distance 5 and spacing 0.2 give normalized 1,
            // envelope 0.607, cos(1.5) 0.071, and a weight of about 0.043.
            double env = Math.exp(-0.5F * normalized * normalized);
            // A Gaussian envelope over distance times a cosine whose period depends on waveformFactor.
            float value = (float) (Math.cos(normalized * 1.5F / this.waveformFactor) * env);
            this.kernelCache[distance] = value;
            return value;
        }
    }

    /**
     * Flattens the surface, returns the body to its rest pose and restarts any held input; the
     * kernel is rebuilt to follow new spacing or waveformFactor.
     */
    public final void reset() {
        // Dropping the cache makes attenuation rebuild it from the current spacing and
        // waveformFactor.
        this.kernelCache = null;
        if (this.segments != null) {
            for (int i = 0; i < this.segments.size; ++i) {
                this.segments.get(i).position.y = this.leftPoint.y;
                this.segments.get(i).velocity = 0.0F;
            }
        }
        // Splashes in flight are discarded; the pool keeps only those that finished naturally.
        this.activeSplashes.clear();

        this.inputSign = -1.0F;
        this.body.setTransform(this.restPosition, ZERO);
        this.body.setLinearVelocity(ZERO, ZERO);
        this.bodyOffset = 0.0F;
        // With a held input this restarts motion; with none, inputSpeed is zero and the body
        // simply stays put.
        this.moveToward(this.inputSpeed, this.inputRange);
    }

    /**
     * Both speed and range must be non-zero to start; the first target is half the range below
     * rest, e.g. -0.5 for range 1. Returns whether an oscillation is active, and otherwise only
     * clears the input without stopping a move in progress.
     */
    public final boolean applyInput(float speed, float range) {
        if (speed != 0.0F && range != 0.0F) {
            this.hasInput = true;
            this.inputSpeed = speed;
            this.inputRange = range;
            this.moveToward(speed, this.inputSign * range / 2.0F);
            return true;
        } else {
            this.hasInput = false;
            this.inputSpeed = 0.0F;
            this.inputRange = 0.0F;
            return false;
        }
    }

    /**
     * Example: spacing 0.2 and factor 4 give a limit of 0.05; until called the limit stays 0.5.
     */
    public final void setStepLimit(float smoothFactor) {
        // A larger smoothing factor lowers the step limit; values below 1 count as 1.
        this.stepLimit = this.spacing / Math.max(1.0F, smoothFactor);
    }

    /**
     * The averaged bottom height, not lowered by lowerFactor.
     */
    public final float getBottomY() {
        return this.bottomY;
    }

    /**
     * Signed by moveToward: positive while rising, negative while sinking, zero when stopped.
     */
    public final float getTargetVelocity() {
        return this.targetVelocity;
    }

    /**
     * One expanding pair of wave fronts: center segment, clamped strength, speed in units per
     * second, total and elapsed time, and the last radius already applied.
     */
    private final class Splash {
        /**
         * -1 matches no radius, so the first update always pushes.
         */
        public int lastRadius = -1;
        int centerIndex = 0;
        float strength = 0.0F;
        float spread = 6.0F;
        float lifetime = 1.5F;
        float age = 0.0F;

        Splash() {
        }
    }

    static {
        // Scratch vectors are allocated once and shared by every Rope, so the force pass is not
        // reentrant across instances.
        ZERO = 0;
        workA = new Vector2();
        relVel = new Vector2();
        workB = new Vector2();
        normalTmp = new Vector2();
        forceTmp = new Vector2();
        edgeA = new Vector2();
        edgeB = new Vector2();
    }
}
