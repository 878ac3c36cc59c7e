/*
 * Turns a Tiled map into Box2D bodies, fixtures, joints, rope-like bridges and chains, particle
 * effects and box2dLight lights, and wraps bodies in PhysicsObject instances. load stores the map
 * and calls applyMap. applyMap reads map-wide settings, copies layer properties into objects,
 * collects tile regions and builds bodies and fixtures layer by layer. It then runs separate
 * per-layer passes for particles and lights, bridges, chains and joints, in that order, and lets
 * each body's PhysicsObject load its joints, lights, particles and targets. The fields k,
 * mapProperties and layerProperties are shared state: each pass saves them, overrides them from
 * the current map or layer, and restores them before returning. Name-keyed maps collect what was
 * built so later passes can find bodies, groups, joints, lights and effects by name, and reset
 * empties them; the RayHandler is static, so all instances share one handler.
 */
package game.physics;

import app.physics.PhysicsPool;
import box2dLight.ConeLight;
import box2dLight.DirectionalLight;
import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.CircleMapObject;
import com.badlogic.gdx.maps.objects.EllipseMapObject;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.objects.PolylineMapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.objects.TextureMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Polyline;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.FrictionJointDef;
import com.badlogic.gdx.physics.box2d.joints.GearJointDef;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.PulleyJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;

import geometry.VertexMath;
import net.dermetfan.gdx.math.BayazitDecomposer;
import net.dermetfan.gdx.physics.box2d.Breakable;

import java.util.Iterator;

/**
 * 从 Tiled 地图创建 Box2D 物体、关节、粒子与光源。
 */
public final class LevelWorld
{
    /**
     * When true, applyMap skips three steps: copying layer properties into objects, collecting
     * tile regions and building imagescene objects. shouldCreateBody and isFixtureNeeded also
     * refuse static bodies that are neither needReload nor destroyable, and the PhysicsObjects of
     * created bodies are reset after the body passes. load and reset set it back to false.
     */
    boolean isEditor = false;

    /**
     * Property reader behind every property lookup in this class. It starts as MapAssets.sentinel,
     * reset puts that back and load replaces a null with it, so the code here assumes it is
     * non-null.
     */
    private MapAssets.MapProps custom = MapAssets.sentinel;

    /**
     * Multiplier from map units to world units, applied to positions, sizes and anchors. applyMap
     * multiplies it by mapZoom and may then replace it with the map's unitScale. Each layer pass
     * may replace it with the layer's unitScale and restores the previous value afterwards, so one
     * layer's value does not carry into the next layer.
     */
    private float k = 1f;
    /**
     * Set from the map's r4p and r5p. The joint helpers multiply x anchors by scaleX, y anchors by
     * scaleY and lengths by the mean of the two; for example, 1 and 3 multiply lengths by 2.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    /**
     * Current map and layer property sets. applyBodyDef and applyFixtureDef are called with the
     * map set, then the layer set, then the object's own set, so the object overrides the layer
     * and the layer overrides the map. Both are null when no load is running.
     */
    private MapProperties mapProperties;
    private MapProperties layerProperties;
    /**
     * Holds every body built by createBody, under a name made unique by uniquifyName. Bridges,
     * chains, joints, particles, lights and the PhysicsObject loaders resolve body names through
     * this map.
     */
    private ObjectMap<String, Body> bodiesByName = new ObjectMap<>();
    /**
     * Bridge and chain groups keyed by chain name. When a bodyA or bodyB name matches no body,
     * createChains looks here to hang the chain from a link of an existing group.
     */
    ObjectMap<String, PhysicsObject> objectsByName = new ObjectMap<>();
    /**
     * Static bodies that are neither needReload nor destroyable, keyed by a unique name.
     */
    private ObjectMap<String, Body> staticBodiesByName = new ObjectMap<>();
    private Array<Body> bodyList = new Array<>();
    private ObjectMap<String, Joint> jointsByName = new ObjectMap<>();
    private ObjectMap<String, Light> lightsByName = new ObjectMap<>();

    /**
     * One loaded effect per particle file name, used as a template. Objects get copies of it, so a
     * file is read from disk at most once until this map is cleared.
     */
    private ObjectMap<String, ParticleFx> loadedParticles = new ObjectMap<>();

    /**
     * Effect instances keyed by unique object name. effectList holds the same instances plus the
     * effects created by PhysicsObject.createParticle.
     */
    private ObjectMap<String, ParticleFx> effectByName = new ObjectMap<>();
    private Array<ParticleFx> effectList = new Array<>();

    /**
     * Maps each tileRegion object's name to its tile; applyMap fills it. Bridges and chains must
     * find their tileRegionName here to be built, and they also look up their dust tile here by
     * dustRegion name.
     */
    private ObjectMap<String, TiledMapTile> regionTiles = new ObjectMap<>();
    /**
     * regions 快取
     */
    private ObjectMap<String, TextureAtlas.AtlasRegion> regionCache = new ObjectMap<>();
    /**
     * Breakable objects shared by bridges, keyed by the hash of their strength key. createBridges
     * compares the stored resistances before reusing an entry.
     */
    private ObjectMap<Integer, Breakable> jointStrengths = new ObjectMap<>();
    /**
     * PhysicsObjects built from imagescene objects, which have a tile but no body.
     */
    private Array<PhysicsObject> animatedObjects = new Array<>();

    /**
     * Scratch vector reused for gravity and for shape offsets in createFixture; its value does not
     * matter between calls.
     */
    private final Vector2 tmpVector = new Vector2();
    private float tiledScale = 1f;
    /**
     * Passed to the constructor of each Breakable created for a bridge.
     */
    Vector2 farPoint = new Vector2(50000000, 50000000);
    /**
     * Scratch world point for joint anchors. It is converted into each body's local frame before
     * being stored on a joint definition.
     */
    Vector2 tmpAnchor = new Vector2();
    /**
     * Static, so one handler is shared by every LevelWorld. The constructor and reset remove its
     * lights; dispose frees it and sets it to null.
     */
    static RayHandler rayHandler;
    /**
     * Set from the map's useBox2DLight and cleared again when no named light was made.
     * getRayHandler returns null while it is false.
     */
    private boolean enableBox2DLight = false;

    public LevelWorld()
    {
        // A new instance clears lights that an earlier level left on the shared handler, but keeps
        // the handler itself for reuse.
        if (rayHandler != null)
        {
            rayHandler.removeAll();
        }
    }

    /**
     * Map being applied. load sets it before calling applyMap, which reads properties, layers and
     * tile sets from it.
     */
    TiledMap map;

    /**
     * 创建桥
     *
     * @param world World
     * @param layer MapLayer
     */
    private void createBridges(World world, MapLayer layer)
    {
        // Saves the layer properties and k so that this layer's values apply only during this
        // pass. Both are restored at the end; applyMap calls this once per layer, and each layer
        // must start again from the map-level values.
        MapProperties oldProps = layerProperties;
        layerProperties = layer.getProperties();

        float oldUnitScale = k;

        // A layer unitScale replaces k for every coordinate below. For example, with a map k of
        // 0.01 and a layer unitScale of 0.02, every bridge on that layer comes out twice as large.
        k = custom.getFloatProperty(layer.getProperties(), "unitScale", k);

        // The r60p value decides which pass handles an object. It may be set on the object, on the
        // layer or on the whole map, and a match on any one of the three selects the object for
        // this bridge pass.
        String deformableType = custom.getStringProperty(mapProperties, "r60p", "");
        for (MapObject object : layer.getObjects())
        {
            if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("bridge") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("bridge") || deformableType.equals("bridge"))
            {
                if (!object.isVisible())
                {
                    continue;
                }
                // Only polylines become bridges; other shapes whose r60p is "bridge" fall through
                // and nothing is built for them.
                if (object instanceof PolylineMapObject)
                {
                    MapProperties objectProperties = object.getProperties();
                    String tileRegionName = custom.getStringProperty(objectProperties, "tileRegionName", "");
                    // Without a tile under tileRegionName the whole bridge is skipped. A bridge
                    // therefore depends on a matching tileRegion object having been collected in
                    // applyMap, which happens only when isEditor is false.
                    TiledMapTile tile = regionTiles.get(tileRegionName, null);
                    if (tile == null)
                    {
                        continue;
                    }
                    TiledMapTile dustTile = regionTiles.get(custom.getStringProperty(objectProperties, "dustRegion", ""), null);

                    // bodyA and bodyB name bodies created earlier in applyMap. An unknown or empty
                    // name gives null, and that end of the bridge then gets its own static anchor
                    // body instead.
                    Body parentA = bodiesByName.get(custom.getStringProperty(objectProperties, "bodyA", ""));
                    Body parentB = bodiesByName.get(custom.getStringProperty(objectProperties, "bodyB", ""));
                    PolylineMapObject polylineObject = (PolylineMapObject) object;
                    // These writes go into the map object's own properties before applyBodyDef
                    // reads them below. As a result every segment body is created inactive and
                    // awake, and the same property set is handed to each segment's PhysicsObject.
                    objectProperties.put("active", false);
                    objectProperties.put("awake", true);
                    // The destroy defaults are filled in only when the map does not set
                    // destroyable. A map that sets destroyable gets no defaults for
                    // collideIgnored, destroyTime or ctdWith, even when those are absent.
                    if (!objectProperties.containsKey("destroyable"))
                    {
                        objectProperties.put("destroyable", true);
                        objectProperties.put("collideIgnored", "0");
                        if (!objectProperties.containsKey("destroyTime"))
                        {
                            objectProperties.put("destroyTime", "0.3");
                        }
                        if (!objectProperties.containsKey("ctdWith"))
                        {
                            objectProperties.put("ctdWith", String.valueOf(-50));
                        }
                    }
                    boolean isBreakable = custom.getBooleanProperty(objectProperties, "breakable", false);

                    // An unnamed bridge takes its name from r28p, or from the map object's hash
                    // code when r28p is missing too. This name prefixes every segment name and is
                    // the key in objectsByName.
                    String chainName = polylineObject.getName();
                    if (chainName == null)
                    {
                        chainName = String.valueOf(custom.getIntProperty(objectProperties, "r28p", polylineObject.hashCode()));
                    }
                    // segAdd stretches segment size and spacing, segments defaults to 12, and
                    // lengthFactor scales the straight-line length. The two resistances feed the
                    // Breakable, and hwratio sets each box's half-height relative to its
                    // half-width.
                    float jumpMultiple = custom.getFloatProperty(objectProperties, "segAdd", 0f);
                    int segments = custom.getIntProperty(objectProperties, "segments", 12);
                    float realLengthAcc = custom.getFloatProperty(objectProperties, "lengthFactor", 1f);
                    float forceResistance = custom.getFloatProperty(objectProperties, "reactionForceLength2Resistance", 10000f);
                    float torqueResistance = custom.getFloatProperty(objectProperties, "reactionTorqueResistance", 1f);
                    float physicHeightAcc = custom.getFloatProperty(objectProperties, "hwratio", .3f);
                    Breakable breakableJointStrength = null;
                    // Bridges with the same two resistance values share one Breakable, found
                    // by the hash of this key. The key lists reactionForceLength2Resistance first
                    // and reactionTorqueResistance second; with the defaults it is
                    // "jointBreakable-10000.0-1.0".
                    String strengthKey = "jointBreakable-" + forceResistance + "-" + torqueResistance;
                    int breakableHashKey = strengthKey.hashCode();
                    // An entry is reused only if its stored resistances equal the current ones and
                    // neither value is zero. Otherwise a fresh Breakable replaces the map entry,
                    // so a zero resistance yields a new Breakable for every bridge. The equality
                    // check also covers two different keys whose hashes coincide.
                    if (isBreakable)
                    {
                        if (jointStrengths.containsKey(breakableHashKey))
                        {
                            breakableJointStrength = jointStrengths.get(breakableHashKey);
                        }
                        if (breakableJointStrength != null && (breakableJointStrength.getReactionForceLength2Resistance() != forceResistance || breakableJointStrength.getReactionTorqueResistance() != torqueResistance || forceResistance == 0 || torqueResistance == 0))
                        {
                            breakableJointStrength = null;
                        }
                    }
                    if (isBreakable && breakableJointStrength == null)
                    {
                        breakableJointStrength = new Breakable(farPoint, forceResistance, torqueResistance);
                        breakableJointStrength.setCallback(new JointBreakHandler());
                        jointStrengths.put(breakableHashKey, breakableJointStrength);
                    }
                    // One body definition, fixture definition, joint definition and pair of shapes
                    // serve all segments and anchors of this bridge. The loop below re-sets each
                    // field it relies on before use, so the order of assignments inside it
                    // matters.
                    int depth = 0;
                    BodyDef bodyDefDeformed = new BodyDef();
                    FixtureDef fixtureDefDeformed = new FixtureDef();
                    RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
                    revoluteJointDef.collideConnected = false;
                    PolygonShape dynamicBox = new PolygonShape();
                    PolygonShape anchorBox = new PolygonShape();
                    // Density 2 and friction 1 are set before the map, layer and object properties
                    // are applied, so any of those three levels can override them.
                    fixtureDefDeformed.density = 2;
                    fixtureDefDeformed.friction = 1.0f;
                    bodyDefDeformed.type = BodyDef.BodyType.DynamicBody;
                    bodyDefDeformed.fixedRotation = false;
                    applyBodyDef(bodyDefDeformed, mapProperties);
                    applyBodyDef(bodyDefDeformed, layerProperties);
                    applyBodyDef(bodyDefDeformed, objectProperties);
                    applyFixtureDef(fixtureDefDeformed, mapProperties);
                    applyFixtureDef(fixtureDefDeformed, layerProperties);
                    applyFixtureDef(fixtureDefDeformed, objectProperties);
                    // A linearDamping still at zero after all three levels is raised to 0.3. Zero
                    // is also the BodyDef default, so this code gives no way to build a bridge
                    // with exactly zero damping.
                    if (bodyDefDeformed.linearDamping == 0f)
                    {
                        bodyDefDeformed.linearDamping = .3f;
                    }

                    fixtureDefDeformed.shape = dynamicBox;

                    // Polyline vertices are relative to the polyline's position; both are scaled
                    // by k and added to give world points. Only the first and last points fix the
                    // bridge ends.
                    float[] vertices = polylineObject.getPolyline().getVertices();
                    float newVerticesX = polylineObject.getPolyline().getX() * k;
                    float newVerticesY = polylineObject.getPolyline().getY() * k;
                    // With fewer than two points nothing is built and no group is registered for
                    // this object.
                    if (vertices.length >= 4)
                    {
                        float form0X = vertices[0] * k + newVerticesX;
                        float form0Y = vertices[1] * k + newVerticesY;
                        float form1X = vertices[vertices.length - 2] * k + newVerticesX;
                        float form1Y = vertices[vertices.length - 1] * k + newVerticesY;
                        float boxWidth = form1X - form0X;
                        float boxheight = form0Y - form1Y;
                        // For a two-point line, the length is the end-to-end distance times
                        // lengthFactor. Example: ends (0,0) and (3,4) with lengthFactor 1 give 5.
                        float boxChainLength = (float) Math.hypot((form0X - form1X), (form0Y - form1Y)) * realLengthAcc;// 实际长度
                        // With more than two points, the length is the sum of the legs, each
                        // scaled by k, and lengthFactor is not applied. Example: points (0,0),
                        // (3,4), (3,10) with k = 1 give 5 + 6 = 11.
                        if (vertices.length > 4)
                        {
                            boxChainLength = 0;
                            for (int i = 0; i < vertices.length / 2 - 1; i++)
                            {
                                // 折线各段长度之和
                                boxChainLength = (float) (Math.hypot(vertices[i * 2] - vertices[i * 2 + 2],
                                        vertices[i * 2 + 1] - vertices[i * 2 + 3]) * k + boxChainLength);
                            }
                        }
                        // A segment's length is total length divided by segments, widened by
                        // (segAdd / segments + 1), and half of it becomes the box half-width.
                        // Example: length 12, 12 segments and segAdd 0 give a segment length of 1
                        // and a half-width of 0.5.
                        float boxChainCircleLength = boxChainLength / segments * (jumpMultiple / segments + 1f);
                        float boxChainCircleShapeSize = boxChainCircleLength / 2;
                        float rawShapeSize = boxChainCircleShapeSize;
                        // The half-width has a floor of 0.1. The half-height is hwratio times the
                        // half-width, capped at 10 * k and floored at 0.01. Example: half-width
                        // 0.5 and hwratio 0.3 give a half-height of 0.15, provided k is at least
                        // 0.015.
                        boxChainCircleShapeSize = boxChainCircleShapeSize < .1f ? .1f : boxChainCircleShapeSize;
                        float boxChainCirclePhsicsSize = physicHeightAcc * boxChainCircleShapeSize;
                        float unitScaleThreshold = k * 10f;
                        boxChainCirclePhsicsSize = boxChainCirclePhsicsSize > unitScaleThreshold ? unitScaleThreshold : boxChainCirclePhsicsSize;
                        boxChainCirclePhsicsSize = boxChainCirclePhsicsSize < .01f ? .01f : boxChainCirclePhsicsSize;
                        // When the raw half-width was below 0.1, the floor makes each box larger,
                        // so the segment count is recomputed to fit the length. Example: length 1
                        // with 12 segments gives a raw half-width of about 0.042, floored to 0.1,
                        // so segments becomes (int)(1 / 0.2 + 1) = 6.
                        if (rawShapeSize < .1f)
                        {
                            segments = (int) ((boxChainLength / (boxChainCircleShapeSize * 2) + 1));
                        }

                        dynamicBox.setAsBox(boxChainCircleShapeSize, boxChainCirclePhsicsSize);
                        // The anchor box is a square whose half-side equals the segment
                        // half-height. It is used for end anchors when no parent body is named.
                        anchorBox.setAsBox(boxChainCirclePhsicsSize, boxChainCirclePhsicsSize);

                        // The step between segment centres is the signed start-to-end delta
                        // divided by segments and scaled by the same stretch as the box size. For
                        // example, ends 6 apart in x with 6 segments and segAdd 0 give a step of
                        // 1.
                        float segmentStretch = jumpMultiple / segments + 1f;
                        float boxChainDeltaX = boxWidth / segments * segmentStretch;
                        float boxChainDeltaY = (form1Y - form0Y) / segments * segmentStretch;

                        // Anchor A sits on the right edge of the previous box and anchor B on the
                        // left edge of the next, each at half of PhysicsPool.getShapeWidth, so
                        // consecutive boxes hinge where they meet.
                        revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                        revoluteJointDef.localAnchorA.y = 0;
                        revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                        revoluteJointDef.localAnchorB.y = 0;
                        // drawLayer sets the draw depth; a negative value is clamped to 0.
                        depth = custom.getIntProperty(objectProperties, "drawLayer", depth);
                        if (depth < 0)
                        {
                            depth = 0;
                        }
                        // The parent PhysicsObject collects every segment and anchor of this
                        // bridge. Its bounds are given as the centre of the end-to-end box plus
                        // half its width and height.
                        PhysicsObject pao = new PhysicsObject(chainName);
                        // 总boundsx, boundsy是做中心点，并不是最边缘点。
                        pao.setBounds((form1X + form0X) / 2, (form1Y + form0Y) / 2, Math.abs(boxWidth) / 2, Math.abs(boxheight) / 2, depth);
                        Body oldChainBody = null;
                        float realChainLength = 0f;
                        int segmenti = 0;
                        for (int i = 0; i < segments; i++)
                        {
                            // Segment i is centred half a step past i steps from the start. The
                            // last segment is placed half a step before the far end, which absorbs
                            // rounding and stretch. Example: from (0,0) to (6,0) with 6 segments,
                            // the centres fall at x = 0.5, 1.5 and so on up to 5.5.
                            bodyDefDeformed.position.x = boxChainDeltaX * i + form0X + boxChainDeltaX / 2f;
                            bodyDefDeformed.position.y = boxChainDeltaY * i + form0Y;
                            if (i >= segments - 1)
                            {
                                bodyDefDeformed.position.x = form1X - boxChainDeltaX / 2f;
                                bodyDefDeformed.position.y = form1Y;
                            }
                            // Type and shape are set again on every iteration because the
                            // end-anchor branches below switch the shared definitions to a static
                            // body with the anchor box.
                            bodyDefDeformed.type = BodyDef.BodyType.DynamicBody;
                            fixtureDefDeformed.shape = dynamicBox;
                            Body currentChainBody = world.createBody(bodyDefDeformed);
                            currentChainBody.createFixture(fixtureDefDeformed);

                            // Segment names count up across segments and anchors in creation
                            // order. With a new start anchor, the first segment is chainName_1,
                            // the start anchor is chainName_2 and the second segment is
                            // chainName_3.
                            PhysicsObject co = new PhysicsObject(chainName + "_" + (++segmenti), tile, dustTile, currentChainBody, objectProperties, custom, k, true, false, false, 0, tiledScale);
                            currentChainBody.setUserData(co);
                            pao.addChild(co);
                            // realChainLength adds one shape width per dynamic segment. It is
                            // stored as chainRealCreatedLength and can differ from the drawn
                            // line's length after stretching and flooring.
                            realChainLength += PhysicsPool.getShapeWidth(dynamicBox);// 算真实长度
                            // First segment: its left edge is hinged either to a new static anchor
                            // at the start point or to parentA at that point, expressed in
                            // parentA's local frame.
                            if (i == 0)
                            {
                                bodyDefDeformed.type = BodyDef.BodyType.StaticBody;
                                bodyDefDeformed.position.x = form0X;
                                bodyDefDeformed.position.y = form0Y;
                                fixtureDefDeformed.shape = anchorBox;

                                Body staticForm0;
                                if (parentA == null)
                                {
                                    // The new anchor body is created at the start point itself, so
                                    // its local anchor is its origin.
                                    revoluteJointDef.localAnchorA.x = 0;
                                    revoluteJointDef.localAnchorA.y = 0;

                                    staticForm0 = world.createBody(bodyDefDeformed);
                                    staticForm0.createFixture(fixtureDefDeformed);
                                    PhysicsObject aobj = new PhysicsObject(chainName + "_" + (++segmenti), tile, dustTile, staticForm0, objectProperties, custom, k, true, false, false, 0, tiledScale);
                                    staticForm0.setUserData(aobj);
                                    pao.addChild(aobj);
                                }
                                else
                                {
                                    // bodyDefDeformed.position serves as a scratch vector here;
                                    // the next iteration sets it again before creating a body.
                                    revoluteJointDef.localAnchorA.set(parentA.getLocalPoint(bodyDefDeformed.position.set(form0X, form0Y)));
                                    staticForm0 = parentA;
                                }
                                // Anchor B is set again here so that this branch does not rely on
                                // values left on the shared definition by earlier code.
                                revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorB.y = 0;
                                revoluteJointDef.bodyA = staticForm0;
                                revoluteJointDef.bodyB = currentChainBody;
                                Joint j = world.createJoint(revoluteJointDef);
                                // Every joint of one breakable bridge carries the same
                                // Breakable as user data.
                                if (isBreakable)
                                {
                                    j.setUserData(breakableJointStrength);
                                }
                            }
                            else if (i == segments - 1)
                            {
                                // Last segment: it is first hinged to the previous segment, then
                                // an end anchor is created or taken from parentB and the segment's
                                // right edge is hinged to it. When segments is 1, the i == 0
                                // branch runs instead, and the far end gets no anchor.
                                bodyDefDeformed.position.x = form1X;
                                bodyDefDeformed.position.y = form1Y;

                                revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorA.y = 0;
                                revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorB.y = 0;
                                // Here bodyA is the previous segment; because i is greater than 0,
                                // oldChainBody has already been set.
                                revoluteJointDef.bodyA = oldChainBody;
                                revoluteJointDef.bodyB = currentChainBody;

                                Joint j = world.createJoint(revoluteJointDef);
                                if (isBreakable)
                                {
                                    j.setUserData(breakableJointStrength);
                                }

                                bodyDefDeformed.type = BodyDef.BodyType.StaticBody;
                                fixtureDefDeformed.shape = anchorBox;
                                Body staticForm1 = null;
                                if (parentB == null)
                                {
                                    staticForm1 = world.createBody(bodyDefDeformed);
                                    staticForm1.createFixture(fixtureDefDeformed);

                                    PhysicsObject aobj = new PhysicsObject(chainName + "_" + (++segmenti), tile, dustTile, staticForm1, objectProperties, custom, k, true, false, false, 0, tiledScale);
                                    staticForm1.setUserData(aobj);
                                    pao.addChild(aobj);

                                    // The new end anchor sits at the far end point, so its local
                                    // anchor is its origin. With a parent, the far end point is
                                    // converted into parentB's local frame instead.
                                    revoluteJointDef.localAnchorB.x = 0;
                                    revoluteJointDef.localAnchorB.y = 0;
                                }
                                else
                                {
                                    revoluteJointDef.localAnchorB.set(parentB.getLocalPoint(bodyDefDeformed.position.set(form1X, form1Y)));
                                    staticForm1 = parentB;
                                }
                                revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorA.y = 0;
                                revoluteJointDef.bodyA = currentChainBody;
                                revoluteJointDef.bodyB = staticForm1;
                                // This joint reuses the variable j from the segment-to-segment
                                // hinge above; on a breakable bridge both joints carry the shared
                                // Breakable.
                                j = world.createJoint(revoluteJointDef);
                                if (isBreakable)
                                {
                                    j.setUserData(breakableJointStrength);
                                }
                            }
                            else
                            {
                                // Middle segments hinge only to their predecessor, right edge to
                                // left edge.
                                revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorA.y = 0;
                                revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorB.y = 0;
                                revoluteJointDef.bodyA = oldChainBody;
                                revoluteJointDef.bodyB = currentChainBody;
                                Joint j = world.createJoint(revoluteJointDef);
                                if (isBreakable)
                                {
                                    j.setUserData(breakableJointStrength);
                                }
                            }
                            oldChainBody = currentChainBody;
                        }
                        // The value is stored in the map object's property set, the same one that
                        // was handed to every segment's PhysicsObject.
                        objectProperties.put("chainRealCreatedLength", realChainLength);
                        // The group is registered once, after all its children are added. The
                        // objectsByName entry lets createChains, which runs after every bridge
                        // pass, attach chains to it by the bridge's name.
                        PhysicsObject.register(pao);

                        objectsByName.put(chainName, pao);
                        // The shapes are disposed only after the last createFixture call; Box2D
                        // copies shape data into each fixture, so the bodies already built are not
                        // affected.
                        anchorBox.dispose();
                        dynamicBox.dispose();
                    }
                }
            }
        }
        // Restores the map-level values so the next layer starts clean.
        layerProperties = oldProps;
        k = oldUnitScale;
    }

    /**
     * 创建链条
     *
     * @param world World
     * @param layer MapLayer
     */
    private void createChains(World world, MapLayer layer)
    {
        // Saves and restores the layer state like the bridge pass. Chains differ from bridges in
        // how their ends attach and in that they need at least one attached end.
        MapProperties oldProps = layerProperties;
        layerProperties = layer.getProperties();

        float oldUnitScale = k;
        k = custom.getFloatProperty(layer.getProperties(), "unitScale", k);
        String deformableType = custom.getStringProperty(mapProperties, "r60p", "");
        for (MapObject object : layer.getObjects())
        {
            // Like bridges, an r60p of "chain" on the object, the layer or the map selects the
            // object.
            if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("chain") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("chain") || deformableType.equals("chain"))
            {
                if (!object.isVisible())
                {
                    continue;
                }
                if (object instanceof PolylineMapObject)
                {
                    MapProperties objectProperties = object.getProperties();
                    String tileRegionName = custom.getStringProperty(objectProperties, "tileRegionName", "");
                    TiledMapTile tile = regionTiles.get(tileRegionName, null);
                    if (tile == null)
                    {
                        continue;
                    }
                    TiledMapTile dustTile = regionTiles.get(custom.getStringProperty(objectProperties, "dustRegion", ""), null);
                    PolylineMapObject polylineObject = (PolylineMapObject) object;
                    // bodyA and bodyB are first looked up as body names. When no body matches, the
                    // same name may instead refer to a bridge or chain group in objectsByName.
                    Body parentA = bodiesByName.get(custom.getStringProperty(objectProperties, "bodyA", ""));
                    Body parentB = bodiesByName.get(custom.getStringProperty(objectProperties, "bodyB", ""));
                    // shapeConA and shapeConB hold a local anchor on a link of such a group. They
                    // stay null when the end attaches to a plain body or to nothing.
                    Vector2 shapeConA = null;
                    Vector2 shapeConB = null;
                    // 连接到的已有链条组
                    PhysicsObject linkedPO = null;
                    float newVerticesX = polylineObject.getPolyline().getX() * k;
                    float newVerticesY = polylineObject.getPolyline().getY() * k;
                    float[] vertices = polylineObject.getPolyline().getVertices();
                    if (vertices.length >= 4)
                    {
                        float form0X = vertices[0] * k + newVerticesX;
                        float form0Y = vertices[1] * k + newVerticesY;
                        float form1X = vertices[vertices.length - 2] * k + newVerticesX;
                        float form1Y = vertices[vertices.length - 1] * k + newVerticesY;
                        // With no body named bodyA, the group named bodyA is searched for the
                        // child nearest the chain's start, measured from each child's world point;
                        // on a tie the first child found is kept. Children whose name does not
                        // contain the group's name are passed over, for example plain bodies
                        // folded into the group later in this method.
                        if (parentA == null)
                        {
                            float nearestDist = Float.MAX_VALUE;
                            linkedPO = objectsByName.get(custom.getStringProperty(objectProperties, "bodyA", ""), null);
                            if (linkedPO != null)
                            {
                                for (int i = 0; i < linkedPO.getChildren().size; i++)
                                {
                                    PhysicsObject cao = linkedPO.getChildren().get(i);
                                    if (cao.getName() != null && cao.getName().contains(linkedPO.getName()))
                                    {
                                        float tmpDis = cao.getWorldPoint().dst(form0X, form0Y);
                                        if (tmpDis < nearestDist)
                                        {
                                            parentA = cao.getBody();

                                            if (shapeConA == null)
                                            {
                                                shapeConA = new Vector2();
                                            }
                                            // The chosen anchor is the child's local centre
                                            // shifted by half its drawWidth along local x. End A
                                            // uses the +x side and end B the -x side.
                                            shapeConA.set(cao.getLocalCenter().x + cao.drawWidth / 2, cao.getLocalCenter().y);
                                            nearestDist = tmpDis;
                                        }
                                    }
                                }
                            }
                        }
                        if (parentB == null)
                        {
                            float nearestDist = Float.MAX_VALUE;
                            // linkedPO takes the result of this second lookup whenever parentB was
                            // null. In that case the bodyB group, or null, decides below whether
                            // the chain joins an existing group.
                            linkedPO = objectsByName.get(custom.getStringProperty(objectProperties, "bodyB", ""), null);
                            if (linkedPO != null)
                            {
                                for (int i = 0; i < linkedPO.getChildren().size; i++)
                                {
                                    PhysicsObject cao = linkedPO.getChildren().get(i);
                                    if (cao.getName() != null && cao.getName().contains(linkedPO.getName()))
                                    {
                                        float tmpDis = cao.getWorldPoint().dst(form1X, form1Y);
                                        if (tmpDis < nearestDist)
                                        {
                                            parentB = cao.getBody();

                                            if (shapeConB == null)
                                            {
                                                shapeConB = new Vector2();
                                            }

                                            shapeConB.set(cao.getLocalCenter().x - cao.drawWidth / 2,
                                                    cao.getLocalCenter().y);
                                            nearestDist = tmpDis;
                                        }
                                    }
                                }
                            }
                        }
                        // 两头都没有连接
                        if (parentA == null && parentB == null)
                        {
                            continue;
                        }
                        // drawLayer is clamped to 0 or above. The chain defaults of 5 segments and
                        // hwratio 0.2 differ from the bridge defaults of 12 and 0.3.
                        int depth = custom.getIntProperty(objectProperties, "drawLayer", 0);
                        if (depth < 0)
                        {
                            depth = 0;
                        }
                        String chainName = polylineObject.getName();
                        if (chainName == null)
                        {
                            chainName = String.valueOf(custom.getIntProperty(objectProperties, "r28p", polylineObject.hashCode()));
                        }
                        float jumpMultiple = custom.getFloatProperty(objectProperties, "segAdd", 0f);
                        int segments = custom.getIntProperty(objectProperties, "segments", 5);
                        float realLengthAcc = custom.getFloatProperty(objectProperties, "lengthFactor", 1f);
                        float physicHeightAcc = custom.getFloatProperty(objectProperties, "hwratio", .2f);
                        // These property writes come after the check that at least one end is
                        // attached, so an unattached chain leaves its map object untouched.
                        objectProperties.put("active", false);
                        objectProperties.put("awake", true);
                        if (!objectProperties.containsKey("destroyable"))
                        {
                            objectProperties.put("destroyable", true);
                            objectProperties.put("collideIgnored", "0");
                            if (!objectProperties.containsKey("destroyTime"))
                            {
                                objectProperties.put("destroyTime", "0.3");
                            }
                            if (!objectProperties.containsKey("ctdWith"))
                            {
                                objectProperties.put("ctdWith", String.valueOf(-50));
                            }
                        }

                        BodyDef bodyDefDeformed = new BodyDef();
                        FixtureDef fixtureDefDeformed = new FixtureDef();
                        RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
                        revoluteJointDef.collideConnected = false;
                        PolygonShape dynamicBox = new PolygonShape();
                        fixtureDefDeformed.density = 2;
                        // The collision filter is fixed before the properties are applied, so a
                        // categoryBits, maskBits or groupIndex set on the map, layer or object
                        // replaces these values. Without an override, the links share a negative
                        // group index, which in Box2D stops them colliding with each other.
                        fixtureDefDeformed.filter.groupIndex = -49;
                        fixtureDefDeformed.filter.categoryBits = 16384;
                        fixtureDefDeformed.filter.maskBits = 8192;
                        bodyDefDeformed.type = BodyDef.BodyType.DynamicBody;
                        bodyDefDeformed.fixedRotation = false;
                        applyBodyDef(bodyDefDeformed, mapProperties);
                        applyBodyDef(bodyDefDeformed, layerProperties);
                        applyBodyDef(bodyDefDeformed, objectProperties);
                        applyFixtureDef(fixtureDefDeformed, mapProperties);
                        applyFixtureDef(fixtureDefDeformed, layerProperties);
                        applyFixtureDef(fixtureDefDeformed, objectProperties);
                        // The length is computed as for bridges: the straight distance times
                        // lengthFactor, or the k-scaled sum of legs when the line has more than
                        // two points.
                        float boxChainLength = (float) Math.hypot(
                                (form0X - form1X),
                                (form0Y - form1Y)) * realLengthAcc;// 实际长度
                        if (vertices.length > 4)
                        {
                            boxChainLength = 0;
                            for (int i = 0; i < vertices.length / 2 - 1; i++)
                            {
                                // 折线各段长度之和
                                boxChainLength = (float) (Math.hypot(vertices[i * 2] - vertices[i * 2 + 2],
                                        vertices[i * 2 + 1] - vertices[i * 2 + 3]) * k + boxChainLength);
                            }
                        }
                        float boxChainCircleLength = boxChainLength / segments * (jumpMultiple / segments + 1f);
                        float boxChainCircleShapeSize = boxChainCircleLength / 2;
                        float rawShapeSize = boxChainCircleShapeSize;
                        boxChainCircleShapeSize = boxChainCircleShapeSize < .1f ? .1f : boxChainCircleShapeSize;
                        float boxChainCirclePhsicsSize = physicHeightAcc * boxChainCircleShapeSize;
                        float unitScaleThreshold = k * 10f;
                        boxChainCirclePhsicsSize = boxChainCirclePhsicsSize > unitScaleThreshold ? unitScaleThreshold : boxChainCirclePhsicsSize;
                        // The half-height floor here is 0.05, against 0.01 for bridges; the
                        // half-width floor and the segment recount work the same way.
                        boxChainCirclePhsicsSize = boxChainCirclePhsicsSize < .05f ? .05f : boxChainCirclePhsicsSize;
                        if (rawShapeSize < .1f)
                        {
                            segments = (int) ((boxChainLength / (boxChainCircleShapeSize * 2) + 1));
                        }
                        dynamicBox.setAsBox(boxChainCircleShapeSize, boxChainCirclePhsicsSize);

                        float segmentStretch = jumpMultiple / segments + 1f;
                        // Unlike bridges, lengthFactor also scales the step between link centres.
                        // With lengthFactor 2, the links spread over twice the end-to-end
                        // distance, except the last link, which is still placed half a step before
                        // the far end.
                        float boxChainDeltaX = realLengthAcc * (form1X - form0X) / segments * segmentStretch;
                        float boxChainDeltaY = realLengthAcc * (form1Y - form0Y) / segments * segmentStretch;

                        fixtureDefDeformed.shape = dynamicBox;
                        revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                        revoluteJointDef.localAnchorA.y = 0;
                        revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                        revoluteJointDef.localAnchorB.y = 0;
                        revoluteJointDef.collideConnected = false;
                        PhysicsObject co;
                        Body current = null;

                        // When attached to a group, the new links join that group and its bounds
                        // grow to cover the chain. Otherwise a new group is created with the
                        // chain's own bounds.
                        if (linkedPO != null)
                        {
                            linkedPO.expandBounds((form0X + form1X) / 2, (form0Y + form1Y) / 2, Math.abs(form1X - form0X) / 2, Math.abs(form1Y - form0Y) / 2);
                            co = linkedPO;
                        }
                        else
                        {
                            co = new PhysicsObject(chainName);
                            co.setBounds((form1X + form0X) / 2, (form1Y + form0Y) / 2, Math.abs(form1X - form0X) / 2, Math.abs(form0Y - form1Y) / 2, depth);
                        }
                        int segmenti = 0;
                        float realChainLength = 0;
                        for (int i = 0; i < segments; i++)
                        {
                            // Links are placed as bridge segments are, from the start point in
                            // steps of boxChainDelta, with the last one pinned near the far end.
                            bodyDefDeformed.position.x = boxChainDeltaX * i + form0X + boxChainDeltaX / 2f;
                            bodyDefDeformed.position.y = boxChainDeltaY * i + form0Y;
                            if (i >= segments - 1)
                            {
                                bodyDefDeformed.position.x = form1X - boxChainDeltaX / 2f;
                                bodyDefDeformed.position.y = form1Y;
                            }
                            bodyDefDeformed.type = BodyDef.BodyType.DynamicBody;
                            fixtureDefDeformed.shape = dynamicBox;
                            Body linkBody = world.createBody(bodyDefDeformed);
                            linkBody.createFixture(fixtureDefDeformed);

                            // Links are named chainName_1, chainName_2 and so on even when they
                            // join an existing group. No anchor bodies are made here, so the count
                            // covers links only.
                            PhysicsObject cao = new PhysicsObject(chainName + "_" + (++segmenti), tile, dustTile, linkBody, objectProperties, custom, k, true, false, false, 0, tiledScale);
                            linkBody.setUserData(cao);
                            co.addChild(cao);
                            realChainLength += PhysicsPool.getShapeWidth(dynamicBox);
                            // First link: it is hinged only when parentA exists; a chain attached
                            // only at its B end leaves its start free.
                            if (i == 0)
                            {
                                if (parentA != null)
                                {
                                    // A group link uses the edge anchor found earlier; a plain
                                    // body gets the start point converted into its local frame.
                                    if (shapeConA != null)
                                    {
                                        revoluteJointDef.localAnchorA.set(shapeConA);
                                    }
                                    else
                                    {
                                        revoluteJointDef.localAnchorA.set(parentA.getLocalPoint(bodyDefDeformed.position
                                                .set(form0X, form0Y)));
                                    }
                                    revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                    revoluteJointDef.localAnchorB.y = 0;
                                    revoluteJointDef.bodyA = parentA;
                                    revoluteJointDef.bodyB = linkBody;
                                    // Chain joints receive no Breakable or other user data, unlike
                                    // bridge joints.
                                    world.createJoint(revoluteJointDef);
                                }
                            }
                            else if (i == segments - 1)
                            {
                                // Last link: it is hinged to its predecessor, then to parentB when
                                // there is one. With a single segment, the i == 0 branch runs
                                // instead, so that link is never joined to parentB.
                                bodyDefDeformed.position.x = form1X;
                                bodyDefDeformed.position.y = form1Y;
                                revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorA.y = 0;
                                revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorB.y = 0;
                                // current holds the previous link, which is set for every i
                                // greater than 0.
                                revoluteJointDef.bodyA = current;
                                revoluteJointDef.bodyB = linkBody;
                                world.createJoint(revoluteJointDef);
                                if (parentB != null)
                                {
                                    revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                    revoluteJointDef.localAnchorA.y = 0;
                                    if (shapeConB != null)
                                    {
                                        revoluteJointDef.localAnchorB.set(shapeConB);
                                    }
                                    else
                                    {
                                        revoluteJointDef.localAnchorB.set(parentB.getLocalPoint(bodyDefDeformed.position
                                                .set(form1X, form1Y)));
                                    }
                                    revoluteJointDef.bodyA = linkBody;
                                    revoluteJointDef.bodyB = parentB;
                                    world.createJoint(revoluteJointDef);
                                }
                            }
                            else
                            {
                                revoluteJointDef.localAnchorA.x = PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorA.y = 0;
                                revoluteJointDef.localAnchorB.x = -PhysicsPool.getShapeWidth(dynamicBox) / 2f;
                                revoluteJointDef.localAnchorB.y = 0;
                                revoluteJointDef.bodyA = current;
                                revoluteJointDef.bodyB = linkBody;
                                world.createJoint(revoluteJointDef);
                            }
                            current = linkBody;
                        }
                        objectProperties.put("chainRealCreatedLength", realChainLength);

                        // When end A is a plain dynamic body rather than a group link, its
                        // PhysicsObject, if it has one, is folded into this chain's group.
                        PhysicsObject originalParent = null;
                        if (shapeConA == null && parentA != null && parentA.getType() == BodyDef.BodyType.DynamicBody)
                        {
                            PhysicsObject parentPO = PhysicsObject.findByBody(parentA);
                            if (parentPO != null)
                            {
                                // removeValue succeeds only if the object was in
                                // PhysicsObject.allObjects. The object is then deactivated and
                                // added as a child, and the group's bounds grow by its radius. If
                                // removal fails, the object's existing group is recorded as
                                // originalParent.
                                if (PhysicsObject.allObjects.removeValue(parentPO, false))
                                {
                                    if (!co.getChildren().contains(parentPO, false))
                                    {
                                        parentA.setActive(false);
                                        co.addChild(parentPO);
                                        co.expandBounds(parentPO
                                                .getWorldPoint().x, parentPO
                                                .getWorldPoint().y, parentPO.radius, 0);
                                    }
                                }
                                else
                                {
                                    originalParent = PhysicsObject.findParent(parentPO);
                                }
                            }
                        }
                        // Same folding for end B. A group found here replaces one recorded for end
                        // A.
                        if (shapeConB == null && parentB != null && parentB.getType() == BodyDef.BodyType.DynamicBody)
                        {
                            PhysicsObject parentPO = PhysicsObject.findByBody(parentB);
                            if (parentPO != null)
                            {
                                if (PhysicsObject.allObjects.removeValue(parentPO, false))
                                {
                                    if (!co.getChildren().contains(parentPO, false))
                                    {
                                        parentB.setActive(false);
                                        co.addChild(parentPO);
                                        co.expandBounds(parentPO
                                                .getWorldPoint().x, parentPO
                                                .getWorldPoint().y, parentPO.radius, 0);
                                    }
                                }
                                else
                                {
                                    originalParent = PhysicsObject.findParent(parentPO);
                                }
                            }
                        }
                        // 已有父级，则加入已有父级
                        if (originalParent != null)
                        {
                            // addChildren hands all of co's children, including any body folded in
                            // just above, to the existing group, and co itself is not registered.
                            // When co is linkedPO, it is already registered from the bridge or
                            // chain that created it.
                            originalParent.addChildren(co.getChildren());
                            originalParent.expandBounds(co.getWorldPoint().x, co.getWorldPoint().y, co.radius, 0);
                        }
                        else if (linkedPO == null)
                        {
                            PhysicsObject.register(co);
                        }
                        // Disposed after the last fixture for this chain was created.
                        dynamicBox.dispose();
                    }
                }
            }
        }
        layerProperties = oldProps;
        k = oldUnitScale;
    }

    /**
     * 创建关节
     *
     * @param world World
     * @param layer MapLayer
     */
    private void createJoints(World world, MapLayer layer)
    {
        // Saves and restores the layer state like the other passes; r60p "joint" on the object,
        // layer or map selects the object.
        MapProperties oldProps = layerProperties;
        layerProperties = layer.getProperties();

        float oldUnitScale = k;
        k = custom.getFloatProperty(layer.getProperties(), "unitScale", k);

        String deformableType = custom.getStringProperty(mapProperties, "r60p", "");
        for (MapObject object : layer.getObjects())
        {
            if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("joint") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("joint") || deformableType.equals("joint"))
            {
                if (!object.isVisible())
                {
                    continue;
                }
                MapProperties properties = object.getProperties();
                // Both bodies must exist by name; otherwise jointDef stays null and nothing is
                // created or recorded for this object. A jointType that matches no branch below
                // also leaves it null.
                Body bodyA = bodiesByName.get(custom.getStringProperty(properties, "bodyA", ""));
                Body bodyB = bodiesByName.get(custom.getStringProperty(properties, "bodyB", ""));
                String type = custom.getStringProperty(properties, "jointType", "");
                JointDef jointDef = null;
                if (bodyA != null && bodyB != null)
                {
                    // For most types the map, layer and object properties are applied in turn, so
                    // the object's values win.
                    if (type.equals("DistanceJoint"))
                    {
                        jointDef = new DistanceJointDef();
                        applyDistanceJoint((DistanceJointDef) jointDef, mapProperties);
                        applyDistanceJoint((DistanceJointDef) jointDef, layerProperties);
                        applyDistanceJoint((DistanceJointDef) jointDef, properties);
                    }
                    else if (type.equals("FrictionJoint"))
                    {
                        jointDef = new FrictionJointDef();
                        applyFrictionJoint((FrictionJointDef) jointDef, mapProperties);
                        applyFrictionJoint((FrictionJointDef) jointDef, layerProperties);
                        applyFrictionJoint((FrictionJointDef) jointDef, properties);
                    }
                    else if (type.equals("GearJoint"))
                    {
                        // joint1 and joint2 are looked up in jointsByName, so those joints must
                        // come from objects this pass handled earlier, either earlier in the layer
                        // or in an earlier layer.
                        jointDef = new GearJointDef();
                        applyGearJoint((GearJointDef) jointDef, mapProperties);
                        applyGearJoint((GearJointDef) jointDef, layerProperties);
                        applyGearJoint((GearJointDef) jointDef, properties);
                    }
                    else if (type.equals("MouseJoint"))
                    {
                        jointDef = new MouseJointDef();
                        applyMouseJoint((MouseJointDef) jointDef, mapProperties);
                        applyMouseJoint((MouseJointDef) jointDef, layerProperties);
                        applyMouseJoint((MouseJointDef) jointDef, properties);
                    }
                    else if (type.equals("PrismaticJoint"))
                    {
                        jointDef = new PrismaticJointDef();
                        applyPrismaticJoint((PrismaticJointDef) jointDef, mapProperties);
                        applyPrismaticJoint((PrismaticJointDef) jointDef, layerProperties);
                        // A prismatic joint drawn as a two-point polyline takes its geometry from
                        // the line. The rotation from r61p is set on the map's polyline first, so
                        // the transformed vertices include it.
                        if (object instanceof PolylineMapObject)
                        {
                            PolylineMapObject polyline = (PolylineMapObject) object;
                            if (properties != null)
                            {
                                polyline.getPolyline().setRotation(custom.getFloatProperty(properties, "r61p", polyline.getPolyline().getRotation()));
                                float[] vertices = polyline.getPolyline().getTransformedVertices();
                                if (vertices.length == 4)
                                {
                                    // The points are scaled by k: the first anchors bodyA and the
                                    // second anchors bodyB. The default axis is the line
                                    // direction, overridable by localAxisAX/AY, then rotated by
                                    // minus bodyA's angle into its frame. Example: a line from
                                    // (0,0) to (2,0) with bodyA at 90 degrees gives the axis
                                    // (0,-2).
                                    float x = vertices[0] * k;
                                    float y = vertices[1] * k;
                                    float x2 = vertices[2] * k;
                                    float y2 = vertices[3] * k;
                                    ((PrismaticJointDef) jointDef).enableLimit = custom.getBooleanProperty(properties, "enableLimit", ((PrismaticJointDef) jointDef).enableLimit);
                                    ((PrismaticJointDef) jointDef).enableMotor = custom.getBooleanProperty(properties, "enableMotor", ((PrismaticJointDef) jointDef).enableMotor);
                                    ((PrismaticJointDef) jointDef).localAnchorA.set(bodyA.getLocalPoint(tmpAnchor.set(x, y)));
                                    ((PrismaticJointDef) jointDef).localAnchorB.set(bodyB.getLocalPoint(tmpAnchor.set(x2, y2)));
                                    ((PrismaticJointDef) jointDef).localAxisA.set(x2 - x, y2 - y);
                                    ((PrismaticJointDef) jointDef).localAxisA.set(custom
                                            .getFloatProperty(properties, "localAxisAX", ((PrismaticJointDef) jointDef).localAxisA.x), custom
                                            .getFloatProperty(properties, "localAxisAY", ((PrismaticJointDef) jointDef).localAxisA.y));
                                    ((PrismaticJointDef) jointDef).localAxisA.rotateRad(-bodyA.getAngle());
                                    ((PrismaticJointDef) jointDef).referenceAngle = (bodyB.getAngle() - bodyA.getAngle()) * MathUtils.radiansToDegrees;
                                    // The reference angle computed from the body angles is
                                    // converted to degrees, used as the default for the
                                    // referenceAngle property, then converted back, so without the
                                    // property it ends as bodyB's angle minus bodyA's, in radians.
                                    // lowerTranslation is scaled by the mean scale and k, while
                                    // upperTranslation is the line length after k scaling only.
                                    float lowerTranslation = custom.getFloatProperty(properties, "lowerTranslation", ((PrismaticJointDef) jointDef).lowerTranslation);
                                    ((PrismaticJointDef) jointDef).lowerTranslation = ((scaleX + scaleY) / 2f) * lowerTranslation * k;
                                    ((PrismaticJointDef) jointDef).maxMotorForce = custom.getFloatProperty(properties, "maxMotorForce", ((PrismaticJointDef) jointDef).maxMotorForce);
                                    ((PrismaticJointDef) jointDef).motorSpeed = custom.getFloatProperty(properties, "motorSpeed", ((PrismaticJointDef) jointDef).motorSpeed);
                                    ((PrismaticJointDef) jointDef).referenceAngle = custom.getFloatProperty(properties, "referenceAngle", ((PrismaticJointDef) jointDef).referenceAngle) * MathUtils.degreesToRadians;
                                    ((PrismaticJointDef) jointDef).upperTranslation = Vector2.dst(x, y, x2, y2);
                                }
                            }
                        }
                        else
                        {
                            // Other shapes take anchors, axis and limits purely from the
                            // properties.
                            applyPrismaticJoint((PrismaticJointDef) jointDef, properties);
                        }
                    }
                    else if (type.equals("PulleyJoint"))
                    {
                        jointDef = new PulleyJointDef();
                        applyPulleyJoint((PulleyJointDef) jointDef, mapProperties);
                        applyPulleyJoint((PulleyJointDef) jointDef, layerProperties);
                        applyPulleyJoint((PulleyJointDef) jointDef, properties);
                    }
                    else if (type.equals("RevoluteJoint"))
                    {
                        jointDef = new RevoluteJointDef();
                        applyRevoluteJoint((RevoluteJointDef) jointDef, mapProperties);
                        applyRevoluteJoint((RevoluteJointDef) jointDef, layerProperties);
                        // For a circle or ellipse object, a single world point anchors both
                        // bodies. jointPosition "centerA" or "centerB" picks that body's world
                        // centre; otherwise the point is r58p and r59p times k. The angle
                        // properties are in degrees and are converted to radians.
                        if (object instanceof CircleMapObject || object instanceof EllipseMapObject)
                        {
                            if (properties != null)
                            {
                                if (custom.getStringProperty(properties, "jointPosition", "").equals("centerA"))
                                {
                                    tmpAnchor.set(bodyA.getWorldCenter());
                                }
                                else if (custom.getStringProperty(properties, "jointPosition", "").equals("centerB"))
                                {
                                    tmpAnchor.set(bodyB.getWorldCenter());
                                }
                                else
                                {
                                    tmpAnchor.set(custom.getIntProperty(properties, "r58p", 0) * k, custom.getIntProperty(properties, "r59p", 0) * k);
                                }
                                ((RevoluteJointDef) jointDef).enableLimit = custom.getBooleanProperty(properties, "enableLimit", ((RevoluteJointDef) jointDef).enableLimit);
                                ((RevoluteJointDef) jointDef).enableMotor = custom.getBooleanProperty(properties, "enableMotor", ((RevoluteJointDef) jointDef).enableMotor);
                                ((RevoluteJointDef) jointDef).localAnchorA.set(bodyA.getLocalPoint(tmpAnchor));
                                ((RevoluteJointDef) jointDef).localAnchorB.set(bodyB.getLocalPoint(tmpAnchor));
                                ((RevoluteJointDef) jointDef).lowerAngle = custom.getFloatProperty(properties, "lowerAngle", ((RevoluteJointDef) jointDef).lowerAngle) * MathUtils.degreesToRadians;
                                ((RevoluteJointDef) jointDef).maxMotorTorque = custom.getFloatProperty(properties, "maxMotorTorque", ((RevoluteJointDef) jointDef).maxMotorTorque);
                                ((RevoluteJointDef) jointDef).motorSpeed = custom.getFloatProperty(properties, "motorSpeed", ((RevoluteJointDef) jointDef).motorSpeed);
                                ((RevoluteJointDef) jointDef).referenceAngle = custom.getFloatProperty(properties, "referenceAngle", ((RevoluteJointDef) jointDef).referenceAngle) * MathUtils.degreesToRadians;
                                ((RevoluteJointDef) jointDef).upperAngle = custom.getFloatProperty(properties, "upperAngle", ((RevoluteJointDef) jointDef).upperAngle) * MathUtils.degreesToRadians;
                            }
                        }
                        else
                        {
                            applyRevoluteJoint((RevoluteJointDef) jointDef, properties);
                        }

                        // A referenceAngle still zero after the properties is replaced by bodyB's
                        // angle minus bodyA's. A map therefore cannot set exactly zero while the
                        // bodies start at different angles.
                        if (((RevoluteJointDef) jointDef).referenceAngle == 0)
                        {
                            ((RevoluteJointDef) jointDef).referenceAngle = bodyB.getAngle() - bodyA.getAngle();
                        }
                    }
                    else if (type.equals("RopeJoint"))
                    {
                        jointDef = new RopeJointDef();
                        applyRopeJoint((RopeJointDef) jointDef, mapProperties);
                        applyRopeJoint((RopeJointDef) jointDef, layerProperties);
                        // A rope drawn as a two-point polyline anchors its ends at the line's
                        // points. Its maxLength property is a multiplier on the line length,
                        // default 1: a line of length 4 with maxLength 1.5 allows 6.
                        if (object instanceof PolylineMapObject)
                        {
                            PolylineMapObject polyline = (PolylineMapObject) object;
                            if (properties != null)
                            {
                                float[] vertices = polyline.getPolyline().getTransformedVertices();
                                if (vertices.length == 4)
                                {
                                    float x = vertices[0] * k;
                                    float y = vertices[1] * k;
                                    float x2 = vertices[2] * k;
                                    float y2 = vertices[3] * k;
                                    ((RopeJointDef) jointDef).localAnchorA.set(bodyA.getLocalPoint(tmpAnchor.set(x, y)));
                                    ((RopeJointDef) jointDef).localAnchorB.set(bodyB.getLocalPoint(tmpAnchor.set(x2, y2)));
                                    float maxLength = Vector2.dst(x, y, x2, y2);
                                    ((RopeJointDef) jointDef).maxLength = custom.getFloatProperty(properties, "maxLength", 1f) * maxLength;
                                    ((RopeJointDef) jointDef).collideConnected = custom.getBooleanProperty(properties, "collideConnected", ((RopeJointDef) jointDef).collideConnected);
                                }
                            }
                        }
                        else
                        {
                            applyRopeJoint((RopeJointDef) jointDef, properties);
                        }
                    }
                    else if (type.equals("WeldJoint"))
                    {
                        jointDef = new WeldJointDef();
                        applyWeldJoint((WeldJointDef) jointDef, mapProperties);
                        applyWeldJoint((WeldJointDef) jointDef, layerProperties);
                        // Weld joints on circles or ellipses choose their anchor point exactly as
                        // revolute joints do.
                        if (object instanceof CircleMapObject || object instanceof EllipseMapObject)
                        {
                            if (properties != null)
                            {
                                if (custom.getStringProperty(properties, "jointPosition", "").equals("centerA"))
                                {
                                    tmpAnchor.set(bodyA.getWorldCenter());
                                }
                                else if (custom.getStringProperty(properties, "jointPosition", "").equals("centerB"))
                                {
                                    tmpAnchor.set(bodyB.getWorldCenter());
                                }
                                else
                                {
                                    tmpAnchor.set(custom.getIntProperty(properties, "r58p", 0) * k, custom.getIntProperty(properties, "r59p", 0) * k);
                                }
                                ((WeldJointDef) jointDef).localAnchorA.set(bodyA.getLocalPoint(tmpAnchor));
                                ((WeldJointDef) jointDef).localAnchorB.set(bodyB.getLocalPoint(tmpAnchor));
                                ((WeldJointDef) jointDef).referenceAngle = custom.getFloatProperty(properties, "referenceAngle", ((WeldJointDef) jointDef).referenceAngle) * MathUtils.degreesToRadians;
                            }
                        }
                        else
                        {
                            applyWeldJoint((WeldJointDef) jointDef, properties);
                        }
                    }
                    else if (type.equals("WheelJoint"))
                    {
                        jointDef = new WheelJointDef();
                        applyWheelJoint((WheelJointDef) jointDef, mapProperties);
                        applyWheelJoint((WheelJointDef) jointDef, layerProperties);
                        // Wheel joints on circles or ellipses use the same anchor choice; the axis
                        // comes from localAxisAX/AY without scaling.
                        if (object instanceof CircleMapObject || object instanceof EllipseMapObject)
                        {
                            if (properties != null)
                            {
                                if (custom.getStringProperty(properties, "jointPosition", "").equals("centerA"))
                                {
                                    tmpAnchor.set(bodyA.getWorldCenter());
                                }
                                else if (custom.getStringProperty(properties, "jointPosition", "").equals("centerB"))
                                {
                                    tmpAnchor.set(bodyB.getWorldCenter());
                                }
                                else
                                {
                                    tmpAnchor.set(custom.getIntProperty(properties, "r58p", 0) * k, custom.getIntProperty(properties, "r59p", 0) * k);
                                }
                                ((WheelJointDef) jointDef).dampingRatio = custom.getFloatProperty(properties, "dampingRatio", ((WheelJointDef) jointDef).dampingRatio);
                                ((WheelJointDef) jointDef).enableMotor = custom.getBooleanProperty(properties, "enableMotor", ((WheelJointDef) jointDef).enableMotor);
                                ((WheelJointDef) jointDef).frequencyHz = custom.getFloatProperty(properties, "frequencyHz", ((WheelJointDef) jointDef).frequencyHz);
                                ((WheelJointDef) jointDef).localAnchorA.set(bodyA.getLocalPoint(tmpAnchor));
                                ((WheelJointDef) jointDef).localAnchorB.set(bodyB.getLocalPoint(tmpAnchor));
                                ((WheelJointDef) jointDef).localAxisA.set(custom.getFloatProperty(properties, "localAxisAX", ((WheelJointDef) jointDef).localAxisA.x), custom.getFloatProperty(properties, "localAxisAY", ((WheelJointDef) jointDef).localAxisA.y));
                                ((WheelJointDef) jointDef).maxMotorTorque = custom.getFloatProperty(properties, "maxMotorTorque", ((WheelJointDef) jointDef).maxMotorTorque);
                                ((WheelJointDef) jointDef).motorSpeed = custom.getFloatProperty(properties, "motorSpeed", ((WheelJointDef) jointDef).motorSpeed);
                            }
                        }
                        else
                        {
                            applyWheelJoint((WheelJointDef) jointDef, properties);
                        }
                    }
                }
                if (jointDef != null)
                {
                    // The bodies are looked up again by name, and the joint is created in bodyA's
                    // world rather than the world passed in.
                    jointDef.bodyA = bodiesByName.get(custom.getStringProperty(properties, "bodyA", ""));
                    jointDef.bodyB = bodiesByName.get(custom.getStringProperty(properties, "bodyB", ""));
                    jointDef.collideConnected = custom.getBooleanProperty(properties, "collideConnected", jointDef.collideConnected);
                    Joint joint = jointDef.bodyA.getWorld().createJoint(jointDef);
                    // A userData property replaces the joint's user data; without it the current
                    // user data is kept.
                    joint.setUserData(custom.getProperty(properties, "userData", joint.getUserData()));
                    // 如果是两个都是刚体
                    if (custom.getBooleanProperty(properties, "allowCreateGroup", true) && jointDef.bodyA.getType() == BodyDef.BodyType.DynamicBody && jointDef.bodyB.getType() == BodyDef.BodyType.DynamicBody)
                    {
                        // When grouping is allowed and both bodies are dynamic, their
                        // PhysicsObjects are merged into one group unless both are marked
                        // alwaysSimulate.
                        PhysicsObject aPO = PhysicsObject.findByBody(jointDef.bodyA);
                        PhysicsObject bPO = PhysicsObject.findByBody(jointDef.bodyB);
                        // 两个都不为空则组合为子主关系
                        if (aPO != null && bPO != null)
                        {
                            // 两个都有alwaysSimulate的话，双方继续运行
                            if (!aPO.alwaysSimulate || !bPO.alwaysSimulate)
                            {
                                // Both bodies are deactivated. If A already belongs to a group, B
                                // joins it; failing that, if B belongs to a group, A joins it.
                                // Otherwise a new unnamed group holding both is registered, with
                                // bounds starting from B and grown to include A.
                                jointDef.bodyA.setActive(false);
                                jointDef.bodyB.setActive(false);
                                PhysicsObject currentParent = PhysicsObject.findParent(aPO);
                                if (currentParent != null)
                                {
                                    currentParent.addChild(bPO);
                                    currentParent.expandBounds(bPO.getWorldPoint().x, bPO.getWorldPoint().y, bPO.radius, 0);
                                }
                                else
                                {
                                    currentParent = PhysicsObject.findParent(bPO);
                                    if (currentParent != null)
                                    {
                                        currentParent.addChild(aPO);
                                        currentParent.expandBounds(aPO.getWorldPoint().x, aPO.getWorldPoint().y, aPO.radius, 0);
                                    }
                                }

                                if (currentParent == null)
                                {
                                    currentParent = new PhysicsObject("");
                                    currentParent.addChild(bPO);

                                    currentParent.setBounds(bPO.getWorldPoint().x, bPO.getWorldPoint().y, bPO.radius, 0, bPO.drawLayer);
                                    currentParent.addChild(aPO);
                                    currentParent.expandBounds(aPO.getWorldPoint().x, aPO.getWorldPoint().y, aPO.radius, 0);
                                    PhysicsObject.register(currentParent);
                                }
                                // Both objects are dropped from PhysicsObject.allObjects so that
                                // the group stands in their place; removing an object that is not
                                // in the list has no effect.
                                PhysicsObject.allObjects.removeValue(aPO, false);
                                PhysicsObject.allObjects.removeValue(bPO, false);
                            }
                        }
                    }
                    // Joints are keyed by object name made unique. Unnamed joints get the current
                    // entry count as their name; for example, an unnamed joint added to a map
                    // holding 2 entries becomes "2".
                    jointsByName.put(uniquifyName(object.getName(), jointsByName), joint);
                }
            }
        }
        layerProperties = oldProps;
        k = oldUnitScale;
    }

    /**
     * 创建粒子和光点
     *
     * @param world World
     * @param layer MapLayer
     */
    private void createParticlesAndLights(World world, MapLayer layer)
    {
        // Saves and restores the layer state; particles are selected by r60p on the object, layer
        // or map, while lights below use only the object's own r60p.
        MapProperties oldProps = layerProperties;
        layerProperties = layer.getProperties();

        float oldUnitScale = k;

        k = custom.getFloatProperty(layer.getProperties(), "unitScale", k);

        String deformableType = custom.getStringProperty(mapProperties, "r60p", "");
        for (MapObject object : layer.getObjects())
        {
            if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("particle") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("particle") || deformableType.equals("particle"))
            {
                if (!object.isVisible())
                {
                    continue;
                }
                MapProperties properties = object.getProperties();
                // parFile names the effect file, falling back to the object's name. An object with
                // neither is skipped.
                String effectName = custom.getStringProperty(properties, "parFile", "");
                if (effectName.equals(""))
                {
                    effectName = object.getName();
                }
                if (effectName != null)
                {
                    // The instance key is made unique against effectByName before anything is
                    // added to it.
                    String objectName = uniquifyName(object.getName(), effectByName);
                    // On the first use of a file, it is loaded from data/particles/ with the atlas
                    // regions collected from tileRegion objects; if none were collected, the
                    // object is skipped and nothing is loaded. Once a file is loaded, later
                    // objects reuse the template regardless of regionCache.
                    if (!loadedParticles.containsKey(effectName))
                    {
                        if (regionCache.size == 0)
                        {
                            continue;
                        }
                        ParticleFx effect = new ParticleFx();
                        FileHandle effectFile = Gdx.files.internal("data/particles/".concat(effectName));
                        effect.loadFromFile(effectFile, regionCache, tiledScale);
                        loadedParticles.put(effectName, effect);
                    }
                    // 复制已加载的模板
                    ParticleFx effect = new ParticleFx(loadedParticles.get(effectName));
                    // Each object gets its own copy of the template, scaled by k and placed at
                    // r58p and r59p times k.
                    effect.applyScale(k);
                    Vector2 effectPosition = new Vector2(custom.getIntProperty(properties, "r58p", 0) * k, custom.getIntProperty(properties, "r59p", 0) * k);
                    effect.placeAt(effectPosition.x, effectPosition.y);
                    // parWait defaults to true, so an effect starts at once only when parWait is
                    // explicitly false.
                    if (custom.getBooleanProperty(properties, "parWait", true) == false)
                    {
                        effect.startEffect();
                    }
                    // parContinue, parAttached and parAngleOffset are applied only when present as
                    // non-empty text; otherwise the template's settings stand.
                    if (!"".equals(custom.getStringProperty(properties, "parContinue", "")))
                    {
                        effect.setContinuous(custom.getBooleanProperty(properties, "parContinue", true));
                    }
                    if (!"".equals(custom.getStringProperty(properties, "parAttached", "")))
                    {
                        effect.setAttached(custom.getBooleanProperty(properties, "parAttached", true));
                    }
                    if (!"".equals(custom.getStringProperty(properties, "parAngleOffset", "")))
                    {
                        float angle = custom.getFloatProperty(properties, "parAngleOffset", 0);
                        effect.setAngleOffset(angle);
                        effect.setBaseAngle(0);
                    }
                    // parScale multiplies on top of the k scaling, for example k 0.01 and parScale
                    // 2 give an overall factor of 0.02.
                    float effectScale = custom.getFloatProperty(properties, "parScale", 1f);
                    if (effectScale != 1f)
                    {
                        effect.applyScale(effectScale);
                    }
                    // A body property attaches the effect to that body's PhysicsObject, at the
                    // effect's position in the body's local frame, or at the body's local centre
                    // with centerA. localAxisAX/AY then override either coordinate. Without both
                    // the body and its PhysicsObject, the effect stays free.
                    String effectBodyName = custom.getStringProperty(properties, "body", null);
                    if (effectBodyName != null)
                    {
                        Body body = this.bodiesByName.get(effectBodyName);
                        PhysicsObject bo = PhysicsObject.findByBody(body);
                        if (body != null && bo != null)
                        {
                            boolean rotate = custom.getBooleanProperty(properties, "bodyAngle", false);
                            Vector2 localPoint = body.getLocalPoint(effectPosition);
                            if (custom.getBooleanProperty(properties, "centerA", false))
                            {
                                localPoint = body.getLocalCenter();
                            }
                            localPoint.x = custom.getFloatProperty(properties, "localAxisAX", localPoint.x);
                            localPoint.y = custom.getFloatProperty(properties, "localAxisAY", localPoint.y);
                            bo.attachParticle(effect, localPoint, rotate);
                        }
                    }
                    // Every created effect is both named and listed, whether attached or not.
                    effectByName.put(objectName, effect);
                    effectList.add(effect);
                }
            }
        }

        // Lights are made in a second loop over the same layer, only when box2DLight is enabled
        // for this map and a handler exists.
        if (rayHandler != null && enableBox2DLight)
        {
            for (MapObject object : layer.getObjects())
            {
                if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("box2DLight") && object.isVisible())
                {
                    MapProperties properties = object.getProperties();
                    // directionDegree falls back to r61p when it is zero or missing.
                    float directionDegree = custom.getFloatProperty(properties, "directionDegree", 0);
                    if (directionDegree == 0)
                    {
                        directionDegree = custom.getFloatProperty(properties, "r61p", 0);
                    }
                    Light lightChildLight = null;
                    // lightType chooses Cone, Point or Directional; any other value creates no
                    // light.
                    String lightType = custom.getStringProperty(properties, "lightType", "");
                    if (lightType.equals("ConeLight"))
                    {
                        // Defaults: a cone light has 10 rays, distance 8 and a 25-degree cone; a
                        // point light has 15 rays and distance 15; a directional light has 10
                        // rays. Positions are r58p and r59p times k.
                        lightChildLight = new ConeLight(
                                rayHandler,
                                custom.getIntProperty(properties, "numRays", 10),
                                null,
                                custom.getFloatProperty(properties, "lightDistance", 8f), // distance
                                custom.getIntProperty(properties, "r58p", 0) * k, custom.getIntProperty(properties, "r59p", 0) * k, directionDegree,
                                custom.getFloatProperty(properties, "coneDegree", 25));
                    }
                    else if (lightType.equals("PointLight"))
                    {
                        lightChildLight = new PointLight(
                                rayHandler,
                                custom.getIntProperty(properties, "numRays", 15), // numRays
                                null, // color
                                custom.getFloatProperty(properties, "lightDistance", 15f), // distance
                                custom.getIntProperty(properties, "r58p", 0) * k, custom.getIntProperty(properties, "r59p", 0) * k);
                    }
                    else if (lightType.equals("DirectionalLight"))
                    {
                        lightChildLight = new DirectionalLight(
                                rayHandler,
                                custom.getIntProperty(properties, "numRays", 10), // numRays
                                null, directionDegree);
                    }

                    if (lightChildLight != null)
                    {
                        lightChildLight.setActive(custom.getBooleanProperty(properties, "active", true));
                        lightChildLight.setSoftnessLength(custom.getFloatProperty(properties, "softnessLength", 2.5f));
                        String colorName = custom.getStringProperty(properties, "colorName", "");
                        Color lightColor = MapPropertyUtils.parseNamedColor(colorName);
                        // A named colour takes colorAlpha as its alpha, default 0.75. Otherwise
                        // ambientLightR, G, B and A are read on a 0 to 255 scale and default to the
                        // light's current colour, so nothing changes when none is set. Example:
                        // 255 becomes 1.0.
                        if (lightColor != null)
                        {
                            lightChildLight.setColor(lightColor.r, lightColor.g, lightColor.b, custom.getFloatProperty(properties, "colorAlpha", .75f));
                        }
                        else
                        {
                            Color c = lightChildLight.getColor();
                            lightChildLight.setColor(custom.getFloatProperty(properties, "ambientLightR", c.r * 255) / 255,
                                    custom.getFloatProperty(properties, "ambientLightG", c.g * 255) / 255,
                                    custom.getFloatProperty(properties, "ambientLightB", c.b * 255) / 255,
                                    custom.getFloatProperty(properties, "ambientLightA", c.a * 255) / 255);
                        }
                        // The map's colorAlpha resets the handler's ambient light each time a
                        // light is made; the value is the same one applyMap already set.
                        if (mapProperties.containsKey("colorAlpha"))
                        {
                            rayHandler.setAmbientLight(custom.getFloatProperty(
                                    mapProperties, "colorAlpha", .8f));
                        }
                        // Xray, soft and static default to true.
                        lightChildLight.setXray(custom.getBooleanProperty(properties, "isXray", true));
                        lightChildLight.setSoft(custom.getBooleanProperty(properties, "isSoft", true));
                        lightChildLight.setStaticLight(custom.getBooleanProperty(properties, "isStaticLight", true));
                        // A body property attaches the light at its current position in the body's
                        // local frame, or at the body's local centre with centerA (default false
                        // here). Attached lights are made non-static.
                        String effectBody = custom.getStringProperty(properties, "body", null);
                        if (effectBody != null)
                        {
                            Body body = this.bodiesByName.get(effectBody);
                            if (body != null)
                            {
                                Vector2 localPoint = body.getLocalPoint(lightChildLight.getPosition());
                                if (custom.getBooleanProperty(properties, "centerA", false))
                                {
                                    localPoint = body.getLocalCenter();
                                }
                                if (lightChildLight instanceof ConeLight)
                                {
                                    ((ConeLight) lightChildLight).attachToBody(body, localPoint.x, localPoint.y, body.getAngle() * MathUtils.radiansToDegrees);
                                }
                                else if (lightChildLight instanceof PointLight)
                                {
                                    ((PointLight) lightChildLight).attachToBody(body, localPoint.x, localPoint.y, body.getAngle() * MathUtils.radiansToDegrees);
                                }
                                else
                                {
                                    lightChildLight.attachToBody(body);
                                }
                                lightChildLight.setStaticLight(false);
                            }
                        }
                        // Lights are keyed by object name made unique, the same way joints are.
                        String lightName = uniquifyName(object.getName(), lightsByName);
                        lightsByName.put(lightName, lightChildLight);
                    }
                }
            }
        }
        layerProperties = oldProps;
        k = oldUnitScale;
    }

    /**
     * 应用地图
     *
     * @param world World
     */
    private void applyMap(World world)
    {
        // Saves the map properties; they are restored together with k at the end, so nested passes
        // see this map's values only during the load.
        MapProperties oldProps = mapProperties;
        mapProperties = map.getProperties();

        // mapZoom multiplies k, and zero or negative values count as 1. Example: k 0.01 with
        // mapZoom 2 gives 0.02, unless the map's unitScale later replaces it.
        float zoomDiff = custom.getFloatProperty(mapProperties, "mapZoom", 1f);
        zoomDiff = zoomDiff <= 0 ? 1 : zoomDiff;
        float oldUnitScale = k;
        k *= zoomDiff;

        custom.getIntProperty(mapProperties, "dustTotalMax", 200);
        // The assignment stores useBox2DLight in enableBox2DLight, and the block runs only when it
        // is true.
        if (enableBox2DLight = custom.getBooleanProperty(mapProperties, "useBox2DLight", false))
        {
            if (rayHandler != null)
            {
                // An existing handler is reused only when its gamma-correction and diffuse
                // settings match the map. Otherwise it is disposed and rebuilt, because both are
                // static RayHandler settings applied before construction.
                if (custom.getBooleanProperty(mapProperties, "gammaCorrection", false) != RayHandler.getGammaCorrection() || custom.getBooleanProperty(mapProperties, "useDiffuseLight", false) != RayHandler.isDiffuse)
                {
                    rayHandler.dispose();
                    rayHandler = null;
                }
                else
                {
                    rayHandler.setWorld(world);
                }
            }
            if (rayHandler == null)
            {
                RayHandler.setGammaCorrection(custom.getBooleanProperty(mapProperties, "gammaCorrection", false));
                RayHandler.useDiffuseLight(custom.getBooleanProperty(mapProperties, "useDiffuseLight", false));
                // The light buffer is a fifth of the screen in each direction; a 1280 by 720
                // screen gives 256 by 144.
                rayHandler = new RayHandler(
                        world,
                        Gdx.graphics.getWidth() / 5, Gdx.graphics.getHeight() / 5); // create canvas size (w/h) for fbo
            }
            String colorName = custom.getStringProperty(mapProperties, "colorName", "");
            Color c = MapPropertyUtils.parseNamedColor(colorName);
            // A named colour sets the ambient light with colorAlpha, default 0.8. Otherwise
            // ambientLightR, G, B and A are read on a 0 to 255 scale with defaults 0, 0, 0 and
            // 128, giving an alpha of about 0.5.
            if (c != null)
            {
                rayHandler.setAmbientLight(
                        c.r,
                        c.g,
                        c.b,
                        custom.getFloatProperty(mapProperties, "colorAlpha", .8f));
            }
            else
            {
                rayHandler.setAmbientLight(
                        custom.getFloatProperty(
                                mapProperties, "ambientLightR", 0) / 255,
                        custom.getFloatProperty(
                                mapProperties, "ambientLightG", 0) / 255,
                        custom.getFloatProperty(
                                mapProperties, "ambientLightB", 0) / 255,
                        custom.getFloatProperty(
                                mapProperties, "ambientLightA", 128) / 255);
            }
            // After either branch, a map colorAlpha overrides the ambient light again through the
            // single-value setter.
            if (mapProperties.containsKey("colorAlpha"))
            {
                rayHandler.setAmbientLight(custom.getFloatProperty(
                        mapProperties, "colorAlpha", .8f));
            }
            rayHandler.setCulling(true);
            // blurNum values below 1 give 0 and all others give 1; for example, 3 becomes 1.
            rayHandler.setBlurNum(custom.getIntProperty(mapProperties, "blurNum", 1) < 1 ? 0 : 1);
            rayHandler.setShadows(custom.getBooleanProperty(mapProperties, "shadows", true));
            rayHandler.setBlur(custom.getBooleanProperty(mapProperties, "blur", true));
        }

        // Gravity and autoClearForces default to the world's current settings when the map does
        // not set them.
        float gx = custom.getFloatProperty(mapProperties, "gravityX", world.getGravity().x);
        float gy = custom.getFloatProperty(mapProperties, "gravityY", world.getGravity().y);
        world.setGravity(tmpVector.set(gx, gy));
        world.setAutoClearForces(custom.getBooleanProperty(mapProperties, "autoClearForces", world.getAutoClearForces()));
        // A map unitScale replaces k outright, discarding the mapZoom product computed above.
        k = custom.getFloatProperty(mapProperties, "unitScale", k);
        // r4p and r5p become scaleX and scaleY for the joint helpers.
        scaleX = custom.getFloatProperty(mapProperties, "r4p", scaleX);
        scaleY = custom.getFloatProperty(mapProperties, "r5p", scaleY);
        tiledScale = custom.getFloatProperty(mapProperties, "tiledScale", 1f);

        // 将图层的属性叠加到子属性中
        if (!isEditor)
        {
            for (MapLayer layer : map.getLayers())
            {
                if (!layer.isVisible())
                {
                    continue;
                }
                for (MapObject object : layer.getObjects())
                {
                    if (!object.isVisible())
                    {
                        continue;
                    }
                    // Layer keys fill only the keys the object lacks, so the object's own values
                    // win. Because the values are copied into the object, later passes and
                    // PhysicsObjects read layer values as the object's own; for example, a layer
                    // friction of 0.5 reaches objects without friction.
                    for (Iterator<String> it = layer.getProperties().getKeys(); it.hasNext(); )
                    {
                        String key = it.next();
                        if (key == null)
                        {
                            continue;
                        }
                        if (object.getProperties().containsKey(key))
                        {
                            continue;
                        }
                        object.getProperties().put(key, layer.getProperties().get(key));
                    }
                }
            }
        }
        // 收集 tileRegion 对象的瓦片与图集区域
        if (!isEditor)
        {
            for (MapLayer layer : map.getLayers())
            {
                if (!layer.isVisible())
                {
                    continue;
                }
                String deformableType = custom.getStringProperty(mapProperties, "r60p", "");
                for (MapObject object : layer.getObjects())
                {
                    if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("tileRegion") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("tileRegion") || deformableType.equals("tileRegion"))
                    {
                        MapProperties properties = object.getProperties();
                        // r43p is the tile id. A tile counts only when it exists and has a texture
                        // region, and it is stored under the object's name in both maps. The
                        // region must be a TextureAtlas.AtlasRegion for the cast to succeed.
                        int tileId = custom.getIntProperty(properties, "r43p", -1);
                        if (tileId >= 0 && map.getTileSets().getTile(tileId) != null && map.getTileSets().getTile(tileId).getTextureRegion() != null)
                        {
                            regionTiles.put(object.getName(), map.getTileSets().getTile(tileId));
                            regionCache.put(object.getName(), (TextureAtlas.AtlasRegion) map.getTileSets().getTile(tileId).getTextureRegion());
                        }
                    }
                }
            }
        }

        // Per-layer build pass: layerProperties and k take the layer's values and are restored at
        // the end of each layer.
        for (MapLayer layer : map.getLayers())
        {
            if (!layer.isVisible())
            {
                continue;
            }
            MapProperties oldLayerProps = layerProperties;
            layerProperties = layer.getProperties();
            float oldLayerUnitScale = k;
            k = custom.getFloatProperty(layer.getProperties(), "unitScale", k);
            String deformableType = custom.getStringProperty(mapProperties, "r60p", "");
            // 物体、刚体与修饰分开循环
            for (MapObject object : layer.getObjects())
            {
                // Objects of type "object" get a body, fixtures from their own shape and, via
                // attachTileObject, a PhysicsObject when they have a tile, dust or control.
                if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("object") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("object") || deformableType.equals("object"))
                {
                    if (object.isVisible() && shouldCreateBody(object))
                    {
                        Body body = createBody(world, object);
                        createFixtures(object, body);
                        attachTileObject(object, body);
                    }
                }
            }

            for (MapObject object : layer.getObjects())
            {
                // Objects of type "body" get a body with no fixtures of their own; those come from
                // "fixture" objects.
                if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("body") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("body") || deformableType.equals("body"))
                {
                    if (object.isVisible() && shouldCreateBody(object))
                    {
                        Body body = createBody(world, object);
                        attachTileObject(object, body);
                    }
                }
            }
            for (MapObject object : layer.getObjects())
            {
                // A fixture object finds its body by its own name, then by its body property. That
                // body must come from this layer's body loops, which run first, or from an earlier
                // layer; otherwise loading stops with an exception.
                if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("fixture") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("fixture") || deformableType.equals("fixture"))
                {
                    if (object.isVisible())
                    {
                        Body body = bodiesByName.get(object.getName());
                        if (body == null)
                        {
                            body = bodiesByName.get(custom.getStringProperty(object.getProperties(), "body", ""));
                        }
                        if (body == null)
                        {
                            throw new IllegalStateException("the body for the fixture " + object.getName()
                                    + " does not exist");
                        }
                        createFixtures(object, body);
                    }
                }
            }
            if (!isEditor)
            {
                for (MapObject object : layer.getObjects())
                {
                    if (custom.getStringProperty(object.getProperties(), "r60p", "").equals("imagescene") || custom.getStringProperty(layer.getProperties(), "r60p", "").equals("imagescene") || deformableType.equals("imagescene"))
                    {
                        if (object.isVisible())
                        {
                            // An imagescene object becomes a bodiless PhysicsObject drawn from the
                            // tile named by the gid in r43p. It is registered and kept in
                            // animatedObjects.
                            long gid = custom.getLongProperty(object.getProperties(), "r43p", -1L);
                            String dustRegionName = custom.getStringProperty(object.getProperties(), "dustRegion", "");
                            // A gid of -1 means no tile. Otherwise the gid is masked with
                            // 0x1fffffff to get the tile index, and the bits above it set the flip
                            // flags below.
                            int tileIndex = gid != -1 ? (int) (gid & 0x1fffffffL) : -1;
                            if (tileIndex >= 0)
                            {
                                String objectName = object.getName();
                                if (objectName == null)
                                {
                                    objectName = String.valueOf(custom.getIntProperty(object.getProperties(), "r28p", object.hashCode()));
                                }
                                if (tileIndex >= 0)
                                {
                                    boolean flipHorizontally = (gid & ~0x7fffffffL) != 0;
                                    boolean flipVertically = (gid & 0x40000000L) != 0;
                                    // The 0x20000000 bit turns on both flips.
                                    if ((gid & 0x20000000L) != 0)
                                    {
                                        flipHorizontally = true;
                                        flipVertically = true;
                                    }
                                    // A tile without a texture region stops loading with an
                                    // exception.
                                    if (map.getTileSets().getTile(tileIndex).getTextureRegion() == null)
                                    {
                                        throw new GdxRuntimeException("AnimatedTiledMapTile have no textureRegion, please check at tileMapPacker, need to keep tiled set");
                                    }
                                    PhysicsObject so = new PhysicsObject(objectName, map.getTileSets().getTile(tileIndex), object.getProperties(), custom, k, flipHorizontally, flipVertically, tiledScale);

                                    PhysicsObject.register(so);
                                    animatedObjects.add(so);
                                }
                            }
                        }
                    }
                }
            }
            layerProperties = oldLayerProps;
            k = oldLayerUnitScale;
        }
        if (isEditor)
        {
            // In editor mode, each created body that has a PhysicsObject has that object reset.
            for (Iterator<String> it = bodiesByName.keys().iterator(); it.hasNext(); )
            {
                String key = it.next();
                Body body = bodiesByName.get(key);
                if (body == null)
                {
                    continue;
                }
                PhysicsObject bo = PhysicsObject.findByBody(body);
                if (bo != null)
                {
                    bo.reset();
                }
            }
        }
        // These passes run after every layer's bodies exist. Particles and lights come first and
        // attach to bodies by name; bridges come next so that chains, which follow, can find
        // bridge groups in objectsByName; joints run last, so they can group the objects made by
        // earlier passes.
        for (MapLayer layer : map.getLayers())
        {
            if (!layer.isVisible())
            {
                continue;
            }
            createParticlesAndLights(world, layer);
        }
        for (MapLayer layer : map.getLayers())
        {
            if (!layer.isVisible())
            {
                continue;
            }
            createBridges(world, layer);
        }
        for (MapLayer layer : map.getLayers())
        {
            if (!layer.isVisible())
            {
                continue;
            }
            createChains(world, layer);
        }
        for (MapLayer layer : map.getLayers())
        {
            if (!layer.isVisible())
            {
                continue;
            }
            createJoints(world, layer);
        }

        // With no named light created, box2DLight is switched off: no per-body lights are made
        // below, and getRayHandler returns null.
        if (lightsByName.size < 1)
        {
            enableBox2DLight = false;
        }
        // Each body with a PhysicsObject loads its joints, lights, water, particles, explosions
        // and destroy lists, all of which are resolved through the name maps filled above.
        for (Iterator<String> it = bodiesByName.keys().iterator(); it.hasNext(); )
        {
            String key = it.next();
            Body body = bodiesByName.get(key);
            if (body == null)
            {
                continue;
            }
            PhysicsObject bo = PhysicsObject.findByBody(body);
            if (bo != null)
            {
                bo.loadJoints(custom, jointsByName);
                if (rayHandler != null && enableBox2DLight)
                {
                    bo.loadLights(custom, lightsByName, rayHandler);
                    custom.getBooleanProperty(bo.getProperties(), "box2DLight", false);
                    if (bo.getBody() != null)
                    {
                        // A per-body light reads the body object's own properties with the same
                        // defaults as layer lights. Its direction falls back to r61p, then to the
                        // body's angle. centerA defaults to true here, so the light sits at the
                        // body's local centre unless centerA is false.
                        MapProperties prop = bo.getProperties();
                        float directionDegree = custom.getFloatProperty(prop, "directionDegree", 0);
                        if (directionDegree == 0)
                        {
                            directionDegree = custom.getFloatProperty(prop, "r61p", 0);
                        }
                        if (directionDegree == 0)
                        {
                            directionDegree = bo.getBody().getAngle() * MathUtils.radiansToDegrees;
                        }
                        Light lightChildLight = null;
                        String lightType = custom.getStringProperty(prop, "lightType", "");
                        if (lightType.equals("ConeLight"))
                        {
                            lightChildLight = new ConeLight(
                                    rayHandler,
                                    custom.getIntProperty(prop, "numRays", 10),
                                    null,
                                    custom.getFloatProperty(prop, "lightDistance", 8f), // distance
                                    custom.getIntProperty(prop, "r58p", 0) * k, custom.getIntProperty(prop, "r59p", 0) * k, directionDegree,
                                    custom.getFloatProperty(prop, "coneDegree", 25));
                        }
                        else if (lightType.equals("PointLight"))
                        {
                            lightChildLight = new PointLight(
                                    rayHandler,
                                    custom.getIntProperty(prop, "numRays", 15), // numRays
                                    null, // color
                                    custom.getFloatProperty(prop, "lightDistance", 15f), // distance
                                    custom.getIntProperty(prop, "r58p", 0) * k, custom.getIntProperty(prop, "r59p", 0) * k);
                        }
                        else if (lightType.equals("DirectionalLight"))
                        {
                            lightChildLight = new DirectionalLight(
                                    rayHandler,
                                    custom.getIntProperty(prop, "numRays", 10), // numRays
                                    null, directionDegree);
                        }
                        if (lightChildLight != null)
                        {
                            lightChildLight.setActive(custom.getBooleanProperty(prop, "active", true));
                            lightChildLight.setSoftnessLength(custom.getFloatProperty(prop, "softnessLength", 2.5f));
                            String colorName = custom.getStringProperty(prop, "colorName", "");
                            Color lightColor = MapPropertyUtils.parseNamedColor(colorName);
                            // Colour follows the same rule as layer lights: a named colour with
                            // colorAlpha, or per-channel values on a 0 to 255 scale.
                            if (lightColor != null)
                            {
                                lightChildLight.setColor(lightColor.r, lightColor.g, lightColor.b, custom.getFloatProperty(prop, "colorAlpha", .75f));
                            }
                            else
                            {
                                Color c = lightChildLight.getColor();
                                lightChildLight.setColor(custom.getFloatProperty(prop, "ambientLightR", c.r * 255) / 255,
                                        custom.getFloatProperty(prop, "ambientLightG", c.g * 255) / 255,
                                        custom.getFloatProperty(prop, "ambientLightB", c.b * 255) / 255,
                                        custom.getFloatProperty(prop, "ambientLightA", c.a * 255) / 255);
                            }
                            if (mapProperties.containsKey("colorAlpha"))
                            {
                                rayHandler.setAmbientLight(custom.getFloatProperty(
                                        mapProperties, "colorAlpha", .8f));
                            }
                            lightChildLight.setXray(custom.getBooleanProperty(prop, "isXray", true));
                            lightChildLight.setSoft(custom.getBooleanProperty(prop, "isSoft", true));
                            lightChildLight.setStaticLight(custom.getBooleanProperty(prop, "isStaticLight", true));

                            Body body2 = bo.getBody();
                            if (body2 != null)
                            {
                                Vector2 localPoint = body2.getLocalPoint(lightChildLight.getPosition());
                                if (custom.getBooleanProperty(prop, "centerA", true))
                                {
                                    localPoint = body2.getLocalCenter();
                                }
                                if (lightChildLight instanceof ConeLight)
                                {
                                    ((ConeLight) lightChildLight).attachToBody(body2, localPoint.x, localPoint.y, body2.getAngle() * MathUtils.radiansToDegrees);
                                }
                                else if (lightChildLight instanceof PointLight)
                                {
                                    ((PointLight) lightChildLight).attachToBody(body2, localPoint.x, localPoint.y, body2.getAngle() * MathUtils.radiansToDegrees);
                                }
                                else
                                {
                                    lightChildLight.attachToBody(body2);
                                }
                                lightChildLight.setStaticLight(false);
                            }
                        }
                        if (lightChildLight != null)
                        {
                            // The light is stored on the PhysicsObject as well as being attached
                            // to the body.
                            bo.setAttachedLight(lightChildLight);
                        }
                    }
                }
                bo.initWater(custom);

                // Particle loaders run only when at least one named effect exists. An effect
                // returned by createParticle is also added to effectList so that it appears in
                // getParticleEffectList.
                if (effectByName.size > 0)
                {
                    ParticleFx newEffect = bo.createParticle(custom, effectByName);
                    if (newEffect != null)
                    {
                        effectList.add(newEffect);
                    }
                    bo.loadParticles(custom, effectByName);
                    // The explosion loader receives the light map only while box2DLight is active,
                    // and null otherwise.
                    bo.loadExplosion(
                            custom,
                            effectByName,
                            rayHandler != null && enableBox2DLight ? lightsByName : null);
                }
                // Destroy lists resolve body names through bodiesByName.
                bo.loadDestroyBodies(custom, bodiesByName);
            }
        }
        // Targets are loaded in a separate loop, after every body has run the loaders above.
        for (Iterator<String> it = bodiesByName.keys().iterator(); it.hasNext(); )
        {
            String key = it.next();
            Body body = bodiesByName.get(key);
            if (body == null)
            {
                continue;
            }
            PhysicsObject bo = PhysicsObject.findByBody(body);
            if (bo != null)
            {
                bo.loadTarget(custom, bodiesByName);
            }
        }
        // After resetAll, mapProperties and k return to their values from before applyMap.
        // getUnitScale after load therefore reports the earlier k, not the map's scale.
        PhysicsObject.resetAll(world);
        mapProperties = oldProps;
        k = oldUnitScale;
    }

    private boolean shouldCreateBody(MapObject object)
    {
        // Outside editor mode every object gets a body. In editor mode the body type is resolved
        // from the map, then the layer, then the object, defaulting to static, and a static body
        // is built only when the object sets needReload or destroyable. Example: a layer set to
        // DynamicBody and an object with no bodyType give a dynamic body, so the result is true.
        if (!isEditor)
        {
            return true;
        }
        BodyDef.BodyType bodyType = BodyDef.BodyType.StaticBody;
        if (custom.getStringProperty(mapProperties, "bodyType", "").equals("StaticBody"))
        {
            bodyType = BodyDef.BodyType.StaticBody;
        }
        else if (custom.getStringProperty(mapProperties, "bodyType", "").equals("DynamicBody"))
        {
            bodyType = BodyDef.BodyType.DynamicBody;
        }
        else if (custom.getStringProperty(mapProperties, "bodyType", "").equals("KinematicBody"))
        {
            bodyType = BodyDef.BodyType.KinematicBody;
        }
        if (custom.getStringProperty(layerProperties, "bodyType", "").equals("StaticBody"))
        {
            bodyType = BodyDef.BodyType.StaticBody;
        }
        else if (custom.getStringProperty(layerProperties, "bodyType", "").equals("DynamicBody"))
        {
            bodyType = BodyDef.BodyType.DynamicBody;
        }
        else if (custom.getStringProperty(layerProperties, "bodyType", "").equals("KinematicBody"))
        {
            bodyType = BodyDef.BodyType.KinematicBody;
        }
        MapProperties p = object.getProperties();
        if (custom.getStringProperty(p, "bodyType", "").equals("StaticBody"))
        {
            bodyType = BodyDef.BodyType.StaticBody;
        }
        else if (custom.getStringProperty(p, "bodyType", "").equals("DynamicBody"))
        {
            bodyType = BodyDef.BodyType.DynamicBody;
        }
        else if (custom.getStringProperty(p, "bodyType", "").equals("KinematicBody"))
        {
            bodyType = BodyDef.BodyType.KinematicBody;
        }
        if (bodyType == BodyDef.BodyType.StaticBody)
        {
            if (custom.getBooleanProperty(p, "needReload", false) || custom.getBooleanProperty(p, "destroyable", false))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    private void attachTileObject(MapObject object, Body body)
    {
        MapProperties properties = object.getProperties();
        // A PhysicsObject is attached when the gid in r43p names a tile, when a dust tile exists
        // and dustEnable is set, or when isControl is set.
        long gid = custom.getLongProperty(properties, "r43p", -1L);
        boolean mayDust = custom.getBooleanProperty(properties, "dustEnable", false);
        boolean isControl = custom.getBooleanProperty(properties, "isControl", false);
        String dustRegionName = custom.getStringProperty(properties, "dustRegion", "");
        TiledMapTile dustTile = regionTiles.get(dustRegionName, null);
        int tileIndex = gid != -1 ? (int) (gid & 0x1fffffffL) : -1;
        // 有瓦片、可起尘或受控制时才挂接
        if (tileIndex >= 0 || ((dustTile != null) && mayDust) || isControl)
        {
            PhysicsObject po = null;
            String objectName = object.getName();
            if (objectName == null)
            {
                objectName = String.valueOf(custom.getIntProperty(object.getProperties(), "r28p", object.hashCode()));
            }
            if (tileIndex >= 0)
            {
                // Flip flags come from the gid's high bits, with the 0x20000000 bit setting both,
                // as for imagescene objects.
                boolean flipHorizontally = (gid & ~0x7fffffffL) != 0;
                boolean flipVertically = (gid & 0x40000000L) != 0;
                if ((gid & 0x20000000L) != 0)
                {
                    flipHorizontally = true;
                    flipVertically = true;
                }
                if (map.getTileSets().getTile(tileIndex).getTextureRegion() == null)
                {
                    throw new GdxRuntimeException(
                            "AnimatedTiledMapTile have no textureRegion, "
                                    + "please check at tileMapPacker, need to keep tiled set");
                }
                po = new PhysicsObject(
                        objectName,
                        map.getTileSets().getTile(tileIndex),
                        dustTile,
                        body,
                        object.getProperties(),
                        custom,
                        k,
                        false,
                        flipHorizontally,
                        flipVertically,
                        1,
                        tiledScale);
                // The PhysicsObject replaces any user data that createBody set from a userData
                // property.
                body.setUserData(po);
                PhysicsObject.register(po);
            }
            else
            {
                // Without a tile the PhysicsObject gets a null tile and no flips, but keeps the
                // dust tile.
                po = new PhysicsObject(
                        objectName,
                        null,
                        dustTile,
                        body,
                        object.getProperties(),
                        custom,
                        k,
                        false,
                        false,
                        false,
                        1,
                        tiledScale);
                body.setUserData(po);
                PhysicsObject.register(po);
            }
        }
    }

    /**
     * 返回唯一key
     *
     * @param originalName String
     * @param existingNames ObjectMap
     * @return String
     */
    public static String uniquifyName(String originalName, ObjectMap<String, ?> existingNames)
    {
        // An unnamed entry takes the map's current size as its name. A taken name gets the
        // smallest numeric suffix from 1 that is free. Example: "door" with "door" and "door1"
        // present gives "door2"; a null name with 2 entries gives "2", or "21" if "2" is taken.
        String name = originalName == null ? String.valueOf(existingNames.size) : originalName;
        if (existingNames.containsKey(name))
        {
            int nameIndex = 1;
            while (existingNames.containsKey(name + nameIndex))
            {
                nameIndex++;
            }
            name += nameIndex;
        }
        return name;
    }

    /**
     * 是否需要创建修饰
     * 编辑器模式下，静态物体若既不需重载也不可摧毁，则不需要创建修饰。
     *
     * @param bodyObject MapObject
     * @param body Body
     * @return boolean
     */
    final boolean isFixtureNeeded(MapObject bodyObject, Body body)
    {
        // Outside editor mode fixtures are always needed. In editor mode a static body gets
        // fixtures only when the object sets needReload or destroyable. This is the rule
        // shouldCreateBody applies, but here it uses the body's actual type.
        if (!isEditor)
        {
            return true;
        }

        return body.getType() != BodyDef.BodyType.StaticBody
                ? true
                : custom.getBooleanProperty(bodyObject.getProperties(), "needReload", false) || custom.getBooleanProperty(bodyObject.getProperties(), "destroyable", false);
    }


    /**
     * 全部清除
     */
    public final void reset()
    {
        // Clears the collections and name maps and puts back the default reader and scales. The
        // shared handler loses its lights but stays alive. k, tiledScale and enableBox2DLight keep
        // their values.
        PhysicsPool.shapeCache.clear();
        isEditor = false;
        custom = MapAssets.sentinel;
        scaleX = scaleY = 1f;
        staticBodiesByName.clear();
        animatedObjects.clear();

        bodiesByName.clear();
        jointStrengths.clear();
        regionTiles.clear();
        regionCache.clear();
        bodyList.clear();
        jointsByName.clear();
        objectsByName.clear();
        mapProperties = null;
        layerProperties = null;
        lightsByName.clear();
        effectByName.clear();
        effectList.clear();
        loadedParticles.clear();
        if (rayHandler != null)
        {
            rayHandler.removeAll();
        }
    }

    public final void applyBodyDef(BodyDef bodyDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        // The type changes only when bodyType names one of the three Box2D types. Every other
        // field defaults to the definition's current value, so a property that is not set leaves
        // its field unchanged.
        BodyDef.BodyType bodyType = bodyDef.type;
        if (custom.getStringProperty(ref, "bodyType", "").equals("StaticBody"))
        {
            bodyType = BodyDef.BodyType.StaticBody;
        }
        else if (custom.getStringProperty(ref, "bodyType", "").equals("DynamicBody"))
        {
            bodyType = BodyDef.BodyType.DynamicBody;
        }
        else if (custom.getStringProperty(ref, "bodyType", "").equals("KinematicBody"))
        {
            bodyType = BodyDef.BodyType.KinematicBody;
        }
        bodyDef.type = bodyType;
        bodyDef.active = custom.getBooleanProperty(ref, "active", bodyDef.active);
        bodyDef.allowSleep = custom.getBooleanProperty(ref, "allowSleep", bodyDef.allowSleep);
        // r61p is read in degrees and converted to radians; for example, 90 becomes about 1.5708.
        bodyDef.angle = custom.getFloatProperty(ref, "r61p", bodyDef.angle) * MathUtils.degreesToRadians;
        bodyDef.angularDamping = custom.getFloatProperty(ref, "angularDamping", bodyDef.angularDamping);
        bodyDef.angularVelocity = custom.getFloatProperty(ref, "angularVelocity", bodyDef.angularVelocity);
        bodyDef.awake = custom.getBooleanProperty(ref, "awake", bodyDef.awake);
        bodyDef.bullet = custom.getBooleanProperty(ref, "bullet", bodyDef.bullet);
        bodyDef.fixedRotation = custom.getBooleanProperty(ref, "fixedRotation", bodyDef.fixedRotation);
        bodyDef.gravityScale = custom.getFloatProperty(ref, "gravityScale", bodyDef.gravityScale);
        bodyDef.linearDamping = custom.getFloatProperty(ref, "linearDamping", bodyDef.linearDamping);
        float velocityFactor = .85f;
        // Velocities are multiplied by 0.85, so an object linearVelocityX of 10 becomes 8.5.
        bodyDef.linearVelocity.set(custom.getFloatProperty(ref, "linearVelocityX", bodyDef.linearVelocity.x) * velocityFactor, custom.getFloatProperty(ref, "linearVelocityY", bodyDef.linearVelocity.y) * velocityFactor);
        // r58p and r59p are multiplied by k; for example, 400 with k 0.01 places the body at 4.
        bodyDef.position.set(custom.getFloatProperty(ref, "r58p", bodyDef.position.x) * k, custom.getFloatProperty(ref, "r59p", bodyDef.position.y) * k);
    }

    /**
     * 应用修饰参数
     *
     * @param fixtureDef FixtureDef
     * @param ref MapProperties
     */
    public final void applyFixtureDef(FixtureDef fixtureDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        // Properties that are not set keep the definition's current values; the filter fields are
        // read as shorts.
        fixtureDef.density = custom.getFloatProperty(ref, "density", fixtureDef.density);
        fixtureDef.filter.categoryBits = custom.getShortProperty(ref, "categoryBits", fixtureDef.filter.categoryBits);
        fixtureDef.filter.groupIndex = custom.getShortProperty(ref, "groupIndex", fixtureDef.filter.groupIndex);
        fixtureDef.filter.maskBits = custom.getShortProperty(ref, "maskBits", fixtureDef.filter.maskBits);
        fixtureDef.friction = custom.getFloatProperty(ref, "friction", fixtureDef.friction);
        fixtureDef.isSensor = custom.getBooleanProperty(ref, "isSensor", fixtureDef.isSensor);
        fixtureDef.restitution = custom.getFloatProperty(ref, "restitution", fixtureDef.restitution);
    }

    public final void applyDistanceJoint(DistanceJointDef distanceJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        distanceJointDef.dampingRatio = custom.getFloatProperty(ref, "dampingRatio", distanceJointDef.dampingRatio);
        distanceJointDef.frequencyHz = custom.getFloatProperty(ref, "frequencyHz", distanceJointDef.frequencyHz);
        // The length is scaled by the mean of scaleX and scaleY and by k. Example: scales 1 and 1,
        // k 0.01 and length 100 give 1. Anchors scale x by scaleX * k and y by scaleY * k.
        float length = custom.getFloatProperty(ref, "length", distanceJointDef.length);
        distanceJointDef.length = ((scaleX + scaleY) / 2f) * length * k;
        distanceJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", distanceJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", distanceJointDef.localAnchorA.y) * scaleY * k);
        distanceJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", distanceJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", distanceJointDef.localAnchorB.y) * scaleY * k);
    }

    public final void applyFrictionJoint(FrictionJointDef frictionJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        frictionJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", frictionJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", frictionJointDef.localAnchorA.y) * scaleY * k);
        frictionJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", frictionJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", frictionJointDef.localAnchorB.y) * scaleY * k);
        frictionJointDef.maxForce = custom.getFloatProperty(ref, "maxForce", frictionJointDef.maxForce);
        frictionJointDef.maxTorque = custom.getFloatProperty(ref, "maxTorque", frictionJointDef.maxTorque);
    }

    public final void applyGearJoint(GearJointDef gearJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        // Unknown joint names give null here.
        gearJointDef.joint1 = jointsByName.get(custom.getStringProperty(ref, "joint1", ""));
        gearJointDef.joint2 = jointsByName.get(custom.getStringProperty(ref, "joint2", ""));
        gearJointDef.ratio = custom.getFloatProperty(ref, "ratio", gearJointDef.ratio);
    }

    public final void applyMouseJoint(MouseJointDef mouseJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        mouseJointDef.dampingRatio = custom.getFloatProperty(ref, "dampingRatio", mouseJointDef.dampingRatio);
        mouseJointDef.frequencyHz = custom.getFloatProperty(ref, "frequencyHz", mouseJointDef.frequencyHz);
        mouseJointDef.maxForce = custom.getFloatProperty(ref, "maxForce", mouseJointDef.maxForce);
        // The target is scaled like an anchor, x by scaleX * k and y by scaleY * k.
        mouseJointDef.target.set(custom.getFloatProperty(ref, "targetX", mouseJointDef.target.x) * scaleX * k, custom.getFloatProperty(ref, "targetY", mouseJointDef.target.y) * scaleY * k);
    }

    public final void applyPrismaticJoint(PrismaticJointDef prismaticJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        prismaticJointDef.enableLimit = custom.getBooleanProperty(ref, "enableLimit", prismaticJointDef.enableLimit);
        prismaticJointDef.enableMotor = custom.getBooleanProperty(ref, "enableMotor", prismaticJointDef.enableMotor);
        prismaticJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", prismaticJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", prismaticJointDef.localAnchorA.y) * scaleY * k);
        prismaticJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", prismaticJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", prismaticJointDef.localAnchorB.y) * scaleY * k);
        // The axis is a direction and is not scaled. Both translations use the mean scale times k,
        // and referenceAngle is read in degrees.
        prismaticJointDef.localAxisA.set(custom.getFloatProperty(ref, "localAxisAX", prismaticJointDef.localAxisA.x), custom.getFloatProperty(ref, "localAxisAY", prismaticJointDef.localAxisA.y));
        float lowerTranslation = custom.getFloatProperty(ref, "lowerTranslation", prismaticJointDef.lowerTranslation);
        prismaticJointDef.lowerTranslation = ((scaleX + scaleY) / 2f) * lowerTranslation * k;
        prismaticJointDef.maxMotorForce = custom.getFloatProperty(ref, "maxMotorForce", prismaticJointDef.maxMotorForce);
        prismaticJointDef.motorSpeed = custom.getFloatProperty(ref, "motorSpeed", prismaticJointDef.motorSpeed);
        prismaticJointDef.referenceAngle = custom.getFloatProperty(ref, "referenceAngle", prismaticJointDef.referenceAngle) * MathUtils.degreesToRadians;
        float upperTranslation = custom.getFloatProperty(ref, "upperTranslation", prismaticJointDef.upperTranslation);
        prismaticJointDef.upperTranslation = ((scaleX + scaleY) / 2f) * upperTranslation * k;
    }

    public final void applyPulleyJoint(PulleyJointDef pulleyJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        // Ground anchors and local anchors scale per axis; both lengths use the mean scale times
        // k; the ratio is used as given.
        pulleyJointDef.groundAnchorA.set(custom.getFloatProperty(ref, "groundAnchorAX", pulleyJointDef.groundAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "groundAnchorAY", pulleyJointDef.groundAnchorA.y) * scaleY * k);
        pulleyJointDef.groundAnchorB.set(custom.getFloatProperty(ref, "groundAnchorBX", pulleyJointDef.groundAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "groundAnchorBY", pulleyJointDef.groundAnchorB.y) * scaleY * k);
        float length = custom.getFloatProperty(ref, "lengthA", pulleyJointDef.lengthA);
        pulleyJointDef.lengthA = ((scaleX + scaleY) / 2f) * length * k;
        length = custom.getFloatProperty(ref, "lengthB", pulleyJointDef.lengthB);
        pulleyJointDef.lengthB = ((scaleX + scaleY) / 2f) * length * k;
        pulleyJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", pulleyJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", pulleyJointDef.localAnchorA.y) * scaleY * k);
        pulleyJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", pulleyJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", pulleyJointDef.localAnchorB.y) * scaleY * k);
        pulleyJointDef.ratio = custom.getFloatProperty(ref, "ratio", pulleyJointDef.ratio);
    }

    public final void applyRevoluteJoint(RevoluteJointDef revoluteJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        revoluteJointDef.enableLimit = custom.getBooleanProperty(ref, "enableLimit", revoluteJointDef.enableLimit);
        revoluteJointDef.enableMotor = custom.getBooleanProperty(ref, "enableMotor", revoluteJointDef.enableMotor);
        revoluteJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", revoluteJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", revoluteJointDef.localAnchorA.y) * scaleY * k);
        revoluteJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", revoluteJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", revoluteJointDef.localAnchorB.y) * scaleY * k);
        // The limit and reference angles are read in degrees and stored in radians; for example, a
        // lowerAngle of -45 becomes about -0.785.
        revoluteJointDef.lowerAngle = custom.getFloatProperty(ref, "lowerAngle", revoluteJointDef.lowerAngle) * MathUtils.degreesToRadians;
        revoluteJointDef.maxMotorTorque = custom.getFloatProperty(ref, "maxMotorTorque", revoluteJointDef.maxMotorTorque);
        revoluteJointDef.motorSpeed = custom.getFloatProperty(ref, "motorSpeed", revoluteJointDef.motorSpeed);
        revoluteJointDef.referenceAngle = custom.getFloatProperty(ref, "referenceAngle", revoluteJointDef.referenceAngle) * MathUtils.degreesToRadians;
        revoluteJointDef.upperAngle = custom.getFloatProperty(ref, "upperAngle", revoluteJointDef.upperAngle) * MathUtils.degreesToRadians;
    }

    public final void applyRopeJoint(RopeJointDef ropeJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        ropeJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", ropeJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", ropeJointDef.localAnchorA.y) * scaleY * k);
        ropeJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", ropeJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", ropeJointDef.localAnchorB.y) * scaleY * k);
        float maxLength = custom.getFloatProperty(ref, "maxLength", ropeJointDef.maxLength);
        // maxLength is scaled by the mean scale and k, whereas the polyline form in createJoints
        // uses maxLength as a multiplier on the drawn line.
        ropeJointDef.maxLength = ((scaleX + scaleY) / 2f) * maxLength * k;
    }

    public final void applyWeldJoint(WeldJointDef weldJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        weldJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", weldJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", weldJointDef.localAnchorA.y) * scaleY * k);
        weldJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", weldJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", weldJointDef.localAnchorB.y) * scaleY * k);
        // Anchors scale per axis; referenceAngle is read in degrees.
        weldJointDef.referenceAngle = custom.getFloatProperty(ref, "referenceAngle", weldJointDef.referenceAngle) * MathUtils.degreesToRadians;
    }

    public final void applyWheelJoint(WheelJointDef wheelJointDef, MapProperties ref)
    {
        if (ref == null)
        {
            return;
        }
        wheelJointDef.dampingRatio = custom.getFloatProperty(ref, "dampingRatio", wheelJointDef.dampingRatio);
        wheelJointDef.enableMotor = custom.getBooleanProperty(ref, "enableMotor", wheelJointDef.enableMotor);
        wheelJointDef.frequencyHz = custom.getFloatProperty(ref, "frequencyHz", wheelJointDef.frequencyHz);
        wheelJointDef.localAnchorA.set(custom.getFloatProperty(ref, "localAnchorAX", wheelJointDef.localAnchorA.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorAY", wheelJointDef.localAnchorA.y) * scaleY * k);
        wheelJointDef.localAnchorB.set(custom.getFloatProperty(ref, "localAnchorBX", wheelJointDef.localAnchorB.x) * scaleX * k, custom.getFloatProperty(ref, "localAnchorBY", wheelJointDef.localAnchorB.y) * scaleY * k);
        // The wheel axis is a direction and is used unscaled; anchors scale per axis.
        wheelJointDef.localAxisA.set(custom.getFloatProperty(ref, "localAxisAX", wheelJointDef.localAxisA.x), custom.getFloatProperty(ref, "localAxisAY", wheelJointDef.localAxisA.y));
        wheelJointDef.maxMotorTorque = custom.getFloatProperty(ref, "maxMotorTorque", wheelJointDef.maxMotorTorque);
        wheelJointDef.motorSpeed = custom.getFloatProperty(ref, "motorSpeed", wheelJointDef.motorSpeed);
    }

    public final Body createBody(World world, MapObject object)
    {
        MapProperties properties = object.getProperties();
        BodyDef bodyDef = new BodyDef();

        // Definition fields and user data are both applied map first, then layer, then object, so
        // the most specific level wins.
        applyBodyDef(bodyDef, mapProperties);
        applyBodyDef(bodyDef, layerProperties);
        applyBodyDef(bodyDef, properties);

        Body body = world.createBody(bodyDef);
        body.setUserData(custom.getProperty(mapProperties, "userData", body.getUserData()));
        body.setUserData(custom.getProperty(layerProperties, "userData", body.getUserData()));
        body.setUserData(custom.getProperty(properties, "userData", body.getUserData()));
        // The body is recorded under a unique name; unnamed bodies get the current count as their
        // name.
        bodiesByName.put(uniquifyName(object.getName(), bodiesByName), body);
        // Static bodies that are neither needReload nor destroyable are also recorded in
        // staticBodiesByName.
        if ((body.getType() == BodyDef.BodyType.StaticBody) && !custom.getBooleanProperty(properties, "needReload", false) && !custom.getBooleanProperty(properties, "destroyable", false))
        {
            staticBodiesByName.put(uniquifyName(object.getName(), staticBodiesByName), body);
        }
        return body;
    }

    public final Fixture createFixture(MapObject object, Body body)
    {
        // Returns null when isFixtureNeeded rejects the body, which happens only in editor mode.
        if (!isFixtureNeeded(object, body))
        {
            return null;
        }

        MapProperties properties = object.getProperties();

        Shape shape = null;
        Vector2 tmpVec = tmpVector;
        if (object instanceof RectangleMapObject)
        {
            PolygonShape polygon = new PolygonShape();
            shape = polygon;
            Rectangle rectangle = ((RectangleMapObject) object).getRectangle();
            // The rectangle's corner and half extents are scaled by k, and the box centre is
            // offset from the body's position. Example: a 4 by 2 rectangle at (10,20) with k = 1
            // on a body at (10,20) gives half extents (2,1) at offset (2,1).
            float x = rectangle.x * k;
            float y = rectangle.y * k;
            float width = rectangle.width * k / 2;
            float height = rectangle.height * k / 2;
            float cx = x - body.getPosition().x + width;
            float cy = y - body.getPosition().y + height;
            polygon.setAsBox(width, height, tmpVec.set(cx, cy), 0);
        }
        else if (object instanceof PolygonMapObject)
        {
            PolygonShape polygon = new PolygonShape();
            shape = polygon;
            // The transformed vertices are copied into a fresh polygon, scaled by k about the
            // origin and shifted by minus the body position, which makes them local to the body.
            Polygon polygonF = new Polygon(((PolygonMapObject) object).getPolygon().getTransformedVertices());
            polygonF.setScale(k, k);
            float x = -body.getPosition().x;
            float y = -body.getPosition().y;
            polygonF.setPosition(x, y);
            polygon.set(polygonF.getTransformedVertices());
        }
        else if (object instanceof PolylineMapObject)
        {
            ChainShape chain = new ChainShape();
            shape = chain;
            // A fresh Polyline starts at position 0, so the offset is just minus the body
            // position. The vertices end up scaled by k and then shifted, because Polyline applies
            // scale before translation.
            Polyline polylineF = new Polyline(((PolylineMapObject) object).getPolyline().getTransformedVertices());
            float x = polylineF.getX() * k - body.getPosition().x;
            float y = polylineF.getY() * k - body.getPosition().y;
            polylineF.setPosition(x, y);
            polylineF.setScale(k, k);
            chain.createChain(polylineF.getTransformedVertices());
        }
        else if (object instanceof CircleMapObject) // 圆球碰撞
        {
            CircleShape circleShape = new CircleShape();
            shape = circleShape;
            Circle circleF = ((CircleMapObject) object).getCircle();
            Circle circle = new Circle(circleF.x, circleF.y, circleF.radius);
            // The centre is scaled by k and made relative to the body; the radius is scaled by k
            // as well.
            float x = circle.x * k - body.getPosition().x;
            float y = circle.y * k - body.getPosition().y;
            circle.setPosition(x, y);
            circle.radius *= k;
            circleShape.setPosition(tmpVec.set(circle.x, circle.y));
            circleShape.setRadius(circle.radius);
        }
        else if (object instanceof EllipseMapObject)
        {
            Ellipse ellipse = ((EllipseMapObject) object).getEllipse();
            // An ellipse with unequal sides is turned into a circle whose diameter is the larger
            // side, around the same centre. This changes the map's own ellipse. Example: a 4 by 2
            // ellipse at (0,0) becomes (0,-1) with size 4 by 4, giving a circle at (2,1) with
            // radius 2.
            if (ellipse.width != ellipse.height) // 宽高不等时改为以较大边为直径的圆
            {
                float max = Math.max(ellipse.width, ellipse.height);
                ellipse.x += (ellipse.width - max) / 2;
                ellipse.y += (ellipse.height - max) / 2;
                ellipse.width = max;
                ellipse.height = max;
            }
            if (ellipse.width == ellipse.height)
            {
                float radius = ellipse.width / 2; // 宽度的一半作为半径
                // The copy carries the name, properties and display settings over, then is built
                // through the circle branch by recursion.
                CircleMapObject circleMapObject = new CircleMapObject(ellipse.x + radius, ellipse.height / 2 + ellipse.y, radius);
                circleMapObject.setName(object.getName());
                circleMapObject.getProperties().putAll(object.getProperties());
                circleMapObject.setColor(object.getColor());
                circleMapObject.setVisible(object.isVisible());
                circleMapObject.setOpacity(object.getOpacity());
                return createFixture(circleMapObject, body);
            }
            else
            {
                throw new IllegalArgumentException("Cannot parse " + object.getName() + " because " + object.getClass().getSimpleName() + "s that are not circles are not supported");
            }
        }
        else if (object instanceof TextureMapObject)
        {
            // Texture objects cannot become fixtures, and loading stops with an exception.
            throw new IllegalArgumentException("Cannot parse " + object.getName() + " because " + object.getClass().getSimpleName() + "s are not supported");
        }
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        // Filter and material come from the map, layer and object in turn. Fixture user data is
        // taken from the layer and the object only.
        applyFixtureDef(fixtureDef, mapProperties);
        applyFixtureDef(fixtureDef, layerProperties);
        applyFixtureDef(fixtureDef, properties);

        Fixture fixture = body.createFixture(fixtureDef);
        fixture.setUserData(custom.getProperty(layerProperties, "userData", fixture.getUserData()));
        fixture.setUserData(custom.getProperty(properties, "userData", fixture.getUserData()));
        // The shape is disposed once the fixture exists, since Box2D keeps its own copy.
        shape.dispose();
        return fixture;
    }

    /**
     * 为刚体创建修饰。不满足条件的多边形会被拆分成多个多边形，各自创建修饰。
     *
     * @param bodyObject MapObject
     * @param body Body
     * @return Fixture[]
     */
    public final Fixture[] createFixtures(MapObject bodyObject, Body body)
    {
        // Returns null when no fixture is needed. A concave polygon is split into convex pieces,
        // each built as its own fixture; convex polygons and all other shapes give a single
        // fixture.
        if (!isFixtureNeeded(bodyObject, body))
        {
            return null;
        }
        else if (bodyObject instanceof PolygonMapObject)
        {
            Polygon polygon = ((PolygonMapObject) bodyObject).getPolygon();
            if (!VertexMath.isConvex(polygon))
            {
                float[] vertices = polygon.getTransformedVertices();
                // BayazitDecomposer partitions the transformed vertices into convex vertex lists,
                // and each list becomes a Polygon at position 0.
                Array<Array<Vector2>> shapesVertices = BayazitDecomposer.convexPartition(new Array<>(VertexMath.toVectors(vertices)));
                Polygon[] shapes = new Polygon[shapesVertices.size];
                for (int i = 0; i < shapes.length; i++)
                {
                    shapes[i] = new Polygon(VertexMath.toFloats(shapesVertices.get(i).toArray(Vector2.class)));
                }
                Fixture[] fixtures = new Fixture[shapes.length];
                for (int i = 0; i < shapes.length; i++)
                {
                    // Each piece copies the source object's name, display settings and properties,
                    // so every piece gets the same filter, material and user data.
                    MapObject fixtureObject = new PolygonMapObject(shapes[i]);
                    fixtureObject.setColor(bodyObject.getColor());
                    fixtureObject.setName(bodyObject.getName());
                    fixtureObject.setOpacity(bodyObject.getOpacity());
                    fixtureObject.setVisible(bodyObject.isVisible());
                    fixtureObject.getProperties().putAll(bodyObject.getProperties());
                    fixtures[i] = createFixture(fixtureObject, body);
                }
                return fixtures;
            }
        }
        return new Fixture[]{createFixture(bodyObject, body)};
    }
    public final void dispose(){
        // The handler is static, so disposing it here takes it away from every instance; the
        // particle templates are dropped too.
        if(rayHandler != null){
            rayHandler.dispose();
        }
        rayHandler = null;
        loadedParticles.clear();
    }
    public final void load(World world, TiledMap map){
        // Does not clear the earlier results, so loading a second map without calling reset keeps
        // the old names and suffixes the new ones through uniquifyName.
        this.map = map;
        isEditor = false;
        if(this.custom == null){
            this.custom = MapAssets.sentinel;
        }
        applyMap(world);
    }
    public final void resetUnitScale(){
        // Sets k to a fixed value, discarding any map or layer scale.
        k = 0.0085f;
    }
    public final ObjectMap<String, Body> getBodies(){
        // Returns the live map, so changes made by callers affect later lookups here.
        return bodiesByName;
    }
    public final ObjectMap<String, Joint> getJoints(){
        return jointsByName;
    }
    public final ObjectMap<String, Light> getLights(){
        return lightsByName;
    }
    public final Array<ParticleFx> getParticleEffectList(){
        // Returns null rather than an empty array when no effect was created.
        return effectList.size == 0 ? null : effectList;
    }
    public final ObjectMap<String, ParticleFx> getParticleEffects(){
        return effectByName;
    }
    public final RayHandler getRayHandler(){
        // Returns null unless box2DLight is enabled for the current map, even when a handler
        // exists.
        return enableBox2DLight ? rayHandler : null;
    }
    public final float getUnitScale(){
        // After load this is the value k had before the map was applied, because applyMap restores
        // it.
        return k;
    }
}
