/*
 * Ties a Box2D body, or a bare map tile, to its sprite, attached lights and particle effects,
 * optional water surface, and contact-driven behaviours configured through map properties. Static
 * registries shared by all instances drive a per-frame pipeline. resetAll orders the registered
 * objects by layer. collectRenderable culls them against the view, wakes or sleeps their bodies
 * and fills renderQueue. updateAll advances water, explosion rays, light fades and timed
 * destruction, and render draws the queue. onContact receives a short contact code per contact and
 * matches it against filter lists that the load methods parse from comma-separated properties,
 * where "all" means every code.
 */
package game.physics;

import box2dLight.Light;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.TimeUtils;


import convert.Converter;
import graphics.BackgroundColor;
import app.physics.PhysicsPool;
import rope.Rope;

import java.util.Random;

public final class PhysicsObject {
    /**
     * Set by the loops in collectRenderable and render to the object being processed; other
     * methods must not rely on it between calls.
     */
    private static PhysicsObject currentObject;
    /**
     * Recomputed by resetAll as the highest and lowest drawLayer over allObjects; both start at 0,
     * so the range always includes layer 0.
     */
    public static int maxLayer = 0;
    public static int minLayer = 0;
    /**
     * True while destroy lights are lit; updateAll switches them all off once lightFadeTimer runs
     * out and no explosion is pending.
     */
    public static boolean lightsActive = false;
    /**
     * Built by the first initWater call and shared by every water surface; disposeAll frees it and
     * sets it to null so a later initWater builds it again.
     */
    public static ShaderProgram waterShader;

    /**
     * View bounds saved by collectRenderable and passed to every Rope update in updateAll, so
     * updateAll uses the bounds of the last collectRenderable call.
     */
    private static float queryX;
    private static float queryY;
    private static float queryRight;
    /**
     * Always Float.MAX_VALUE, so no upper vertical bound is applied to the ropes or to the
     * culling.
     */
    private static float queryMaxY;
    /**
     * Pool of spark bodies for explosions; null until the first explosion. Inactive entries are
     * reused before new bodies are created.
     */
    static Array<Body> rayBodies;
    /**
     * One-shot effects (explosions and contact-spawned copies) that collectRenderable updates,
     * render draws and collectRenderable removes once finished; several load methods clear it, so
     * it is shared state for the whole level.
     */
    static Array<ParticleFx> sharedEffects;
    /**
     * Built on the first spawn that needs a new spark body and reused afterwards; only position
     * and velocity change per spark.
     */
    private static BodyDef sparkBodyDef;
    /**
     * The shape inside this def is disposed by disposeAll, which also nulls the def so the next
     * explosion builds a fresh one.
     */
    private static FixtureDef sparkFixtureDef;

    /**
     * Maps body user data to its PhysicsObject; any other user data, such as the Vector3 on spark
     * bodies, gives null.
     */
    private static Converter<PhysicsObject, Object> objectConverter = new Converter<PhysicsObject, Object>() {
        @Override
        public final PhysicsObject convert(Object value) {
            return value instanceof PhysicsObject ? (PhysicsObject) value : null;
        }
    };
    /**
     * Shared scratch vector used by collectRenderable and onContact; its contents are overwritten
     * by the next use, so no caller may keep a reference to it.
     */
    private static Vector2 tempVector = new Vector2(0.0f, 0.0f);
    /**
     * Filled by resetAll with all bodies of the world.
     */
    private static Array<Body> worldBodies = new Array<>(0);
    /**
     * Layer-ordered list built by resetAll; destroyed objects are removed lazily by
     * collectRenderable on the frame after destruction.
     */
    private static Array<PhysicsObject> visibleObjects = new Array<>(0);
    /**
     * Starts with 500 slots and is grown by resetAll to fit the objects it listed, so objects
     * added after resetAll may need a new resetAll before they fit.
     */
    private static PhysicsObject[] renderQueue = new PhysicsObject[500];
    private static int renderCount = 0;
    /**
     * Every Rope found on a registered object by resetAll; disposeAll disposes each one.
     */
    static Array<Rope> waterEffects = new Array<>(0);
    /**
     * Seconds that destroy lights stay on after the last explosion ray stops; reset to 0.3 on each
     * new light and when rays finish.
     */
    static float lightFadeTimer = 0.3f;
    /**
     * Destroy lights currently lit; cleared in one step when the fade timer expires.
     */
    static Array<Light> activeLights = new Array<>(false, 2);
    /**
     * Set when an object explodes and kept true by updateAll until no ray body remains active.
     */
    private static boolean explosionPending = false;
    /**
     * Scratch list used by resetAll to re-sort a group's children by layer.
     */
    static Array<PhysicsObject> tempChildren = new Array<>(false, 0);
    /**
     * Objects counting down to destruction; startDestroy adds each object at most once and
     * updateAll removes entries when they finish or stop qualifying.
     */
    static Array<PhysicsObject> destroyQueue = new Array<>(false, 16);
    /**
     * Ropes of objects in view this frame, added by syncAttachments; cleared at the start of
     * collectRenderable, updated in updateAll and drawn in renderWater and render.
     */
    static Array<Rope> waterList = new Array<>(false, 2);
    static Array<PhysicsObject> allObjects = new Array<>();
    /**
     * Provides sounds, dust and slow-down to this class; it must be set before body-backed objects
     * are constructed, because hasSound drops every sound name while it is null.
     */
    public static GameListener eventListener = null;
    /**
     * Effects fired by onContact, filled by loadParticles; index i matches particleModes,
     * particleMinVelocity and particleMaxScale.
     */
    private ParticleFx[] particles;
    private Light destroyLight;
    private int[] particleModes;
    /**
     * Used only by mode 7: the relative contact speed needed to spawn an effect, and the cap on
     * the scale computed from that speed.
     */
    private float[] particleMinVelocity;
    private float[] particleMaxScale;
    /**
     * Objects acted on by onContact, filled by loadDestroyBodies; an entry is null when its body
     * is missing or carries no PhysicsObject.
     */
    PhysicsObject[] destroyTargets;
    int[] destroyModes;
    /**
     * Contact codes that fire destroyTargets; null means any code.
     */
    int[] destroyWith;
    /**
     * Light kept on while the object is in view and switched off when it sleeps or is destroyed;
     * contact code 15 drops it for objects with attached effects.
     */
    private Light attachedLight;
    /**
     * Input handed to waterMotion.setInput on a matching contact; waterWith null means any code.
     */
    float waterSpeed;
    float waterTarget;
    int[] waterWith;
    /**
     * Times in milliseconds of the last accepted joint, light and particle contact; each is
     * compared with jointTime, lightTime or particleTime to rate-limit the reaction.
     */
    private long jointLastToggle;
    private long lightLastToggle;
    private long particleLastTime;

    /**
     * Joints driven by onContact; a slot stays null when its name is not in the joint map, and
     * jointModes holds the mapped mode for each slot.
     */
    public Joint[] joints;
    public int[] jointModes;

    /**
     * Parallel to attachedEffects: the body-local point each effect follows, whether it also takes
     * the body angle, and whether it was running when the body last went to sleep.
     */
    private Array<Vector2> attachPoints;
    private Array<Boolean> attachFlip;
    private Array<Boolean> attachAwake;

    /**
     * When true, every contact code acts on the joints; otherwise jointWith, or jointWithSingle
     * when jointWith is null, is matched.
     */
    private boolean jointsAll;
    private Light[] lights;
    private int[] lightModes;
    /**
     * Set only when ctlAmbientLight lies in 0..1; onContact then applies that ambient level on
     * each matching contact.
     */
    private RayHandler rayHandler;
    /**
     * Per-object copy of the explosion template, started at the destroy point and moved into
     * sharedEffects.
     */
    private ParticleFx explosionEffect;
    public boolean hasDust = false;
    public boolean hasJoints = false;
    private int jointWithSingle = 0;
    private int[] jointWith = null;
    public int jointCount = 0;
    private int jointCounter = 0;
    /**
     * Caps how many accepted contacts reverse mode-4 joint motors; a value below 1 means no cap.
     */
    private int jointMax = -1;
    private int jointTime = 0;
    private int lightTime = 0;
    private int particleTime = 0;
    public boolean hasLights = false;
    private int lightWithSingle = 0;
    private int[] lightWith = null;
    private int lightCount = 0;
    /**
     * A negative value means no ambient change on contact.
     */
    private float ambientLight = -1;
    public boolean hasParticles = false;
    private int particleWithSingle = 0;
    private int[] particleWith = null;
    private int particleCount = 0;
    /**
     * Centre of the sprite in the body's local frame; for bodyless tiles it is already rotated by
     * the tile angle.
     */
    private Vector2 localCenter = new Vector2(0, 0);
    /**
     * When true, collectRenderable reuses the cached worldPoint instead of asking the body each
     * frame; loadTarget and initWater clear it for bodies that move.
     */
    private boolean staticBody = false;
    /**
     * worldCenter is set once at construction (or by setBounds and expandBounds for groups);
     * worldPoint is refreshed each frame for moving bodies and used for drawing.
     */
    private Vector2 worldCenter = new Vector2(0, 0);
    private Vector2 worldPoint = new Vector2(0, 0);
    /**
     * Never negative after construction or setBounds; resetAll sorts by it and render filters by
     * it.
     */
    int drawLayer = 0;
    public float scaleX = 1;
    private float scaleY = 1;
    public float alphaMax = 1;
    public float dustMaxSpeed = 10;
    float sizeScale = 1;
    /**
     * Added to removedCount when the object is destroyed, and returned once through
     * collectRenderable's result.
     */
    private int coinValue = 0;
    /**
     * Explosion settings: number of spark rays, total spark density, launch speed, and the
     * distance after which a spark is stopped.
     */
    private float explodeRays = 20;
    private float explodeDensity = 10;
    private float explodePower = 125;
    /**
     * Slow-down strength and duration passed to eventListener.slowDownIfVisible when the object
     * explodes.
     */
    private float slowFactor = 3;
    private float explodeRange = 1;
    /**
     * Non-null only for group containers; addChild, addChildren and the group branches of
     * collectRenderable need it non-null.
     */
    private Array<PhysicsObject> children = null;
    /**
     * Tracks whether the group's children are active, so collectRenderable only flips them when
     * the group enters or leaves the view.
     */
    boolean childrenActive = true;
    /**
     * True when children sit on more than one layer; resetAll then re-sorts the children list by
     * layer.
     */
    boolean hasLayerSpread = false;
    int minChildLayer = Integer.MAX_VALUE;
    int maxChildLayer = Integer.MIN_VALUE;
    /**
     * Number of qualifying contacts, as the second body of the contact, that are ignored before
     * the impact speed is tested.
     */
    private int collideIgnored = 1;
    /**
     * Vertical speed given to a kinematic body in its final destroyTimeMove seconds; 0 makes it
     * dynamic instead.
     */
    float destroyFlySpeed = 0;
    float destroyTime = 0f;
    private float slowTime = 2;
    private String impactSound = null;
    private String expSound = null;
    private String destroySound = null;
    private float soundMaxSpeed = 6;
    /**
     * waterMotion is another object's rope that this object's contacts drive; waterSim is this
     * object's own rope, set up by initWater.
     */
    Rope waterMotion = null;
    private Rope waterSim = null;
    /**
     * Effects that follow the body; null until attachParticle is first called and after reset.
     */
    private Array<ParticleFx> attachedEffects = null;
    private boolean lightsAll = false;
    private boolean particlesAll = false;
    private boolean isTriggered = false;
    private float alpha = 1f;
    /**
     * contactCount counts contacts as the second body while destroyable, and removedCount holds
     * the coin value waiting to be returned by collectRenderable.
     */
    private int contactCount = 0;
    private int removedCount = 0;
    private boolean explodes = false;
    private boolean isDestroyed = false;
    private float sizeMultiplier = 1;
    long destroyLastTime = 0;
    int bodyDestroyCount = 0;
    boolean hasDestroyBodies = false;
    /**
     * Minimum milliseconds between two accepted destroy-target contacts.
     */
    int destroyTimeMs = 50;
    public boolean safeCollide = false;
    /**
     * When true, sleepAttached does nothing and syncAttachments never wakes or activates the body,
     * which stays in whatever state the world gives it.
     */
    boolean alwaysSimulate;
    private Body body;
    private String name;
    private MapProperties properties;
    private boolean flipX;
    private boolean flipY;
    private TiledMapTile animatedTile;
    private TextureAtlas.AtlasRegion atlasRegion;
    /**
     * originalWidth and originalHeight are the untrimmed atlas image in world units; drawWidth and
     * drawHeight are the drawn region size; the offsets place the trimmed region inside the
     * untrimmed image; originX and originY are the rotation pivot measured from the region's
     * corner.
     */
    float originalWidth;
    float originalHeight;
    float drawWidth;
    float drawHeight;
    private float offsetXScaled;
    private float offsetYScaled;
    private float originX;
    private float originY;
    /**
     * Body extents for body-backed objects fitted to the body; for unfitted tiles, maxX and maxY
     * are 0 and used as the base of the centre.
     */
    float minX;
    float maxX;
    float minY;
    float maxY;
    /**
     * Half the diagonal of the scaled draw box (the full diagonal for groups set by setBounds),
     * used for circular culling in collectRenderable.
     */
    public float radius;
    private float angle;
    private boolean keepActive;
    private TiledMapTile tile;
    private TiledMapTile dustSource;
    private MapProperties objectProperties;
    public TextureRegion dustRegion;
    private AnimatedTiledMapTile dustTile;
    public float dustThreshold;
    public int dustMax;
    public float dustSizeMin;
    public float dustSizeMax;
    public float dustSizeFactor;
    public float dustGravity;
    public boolean dustIsSmoke;
    public float dustDamping;
    public float dustLiveTime;
    private float soundPeriod;
    private float soundExpPeriod;
    private float soundDestroyPeriod;
    private short[] soundWith;
    /**
     * Body state captured at construction and restored by reset.
     */
    private boolean initialActive;
    private boolean initialAwake;
    private boolean destroyable;
    /**
     * Relative contact speed at or above which a second-body contact starts destruction.
     */
    private float destroyVelocity;
    /**
     * destroyTimeLeft counts down in updateAll, destroyTimer is the divisor for the fade,
     * destroyAlpha is the lowest fade alpha and destroyTimeMove is the remaining time at which
     * kinematic bodies start moving.
     */
    private float destroyTimeLeft;
    private float destroyTimer;
    private float destroyAlpha;
    private float destroyTimeMove;
    /**
     * Contact codes that may start destruction; null means any code.
     */
    private int[] explodeWith;

    // === Constructor 1: Group container ===
    public PhysicsObject(String name) {
        // Builds a group container with no body, standing for its children. childrenActive starts
        // false so the first collectRenderable that sees the group in view activates the children;
        // worldPoint and radius stay zero until setBounds or expandBounds set them.
        children = new Array<>();
        alwaysSimulate = true;
        staticBody = true;
        body = null;
        childrenActive = false;
        this.name = name;
        hasLayerSpread = false;
    }

    // === Constructor 2: Static Tile ===
    public PhysicsObject(String name, TiledMapTile tile, MapProperties properties,
                          MapAssets.MapProps mapProps, float sizeScale,
                          boolean flipX, boolean flipY, float sizeMultiplier) {
        // Builds a bodyless tile drawn at a fixed place from its properties; it is never culled
        // into sleep and never moves.
        this.sizeMultiplier = sizeMultiplier;
        this.name = name;
        this.properties = properties;
        this.children = null;
        this.sizeScale = sizeScale;
        this.flipX = flipX;
        this.flipY = flipY;

        // Any tile that is not static is treated as animated, and its frame is re-read on every
        // render.
        if (tile instanceof StaticTiledMapTile) {
            animatedTile = null;
        } else {
            animatedTile = tile;
        }

        // The tile's region must be an AtlasRegion; any other region type throws
        // ClassCastException here.
        atlasRegion = (TextureAtlas.AtlasRegion) tile.getTextureRegion();
        // Example: a region 64x32 trimmed from an 80x40 image with sizeScale 0.01 and multiplier 1
        // gives original 0.8x0.4 and draw size 0.64x0.32.
        originalWidth = atlasRegion.originalWidth * sizeScale * sizeMultiplier;
        originalHeight = atlasRegion.originalHeight * sizeScale * sizeMultiplier;
        drawWidth = atlasRegion.getRegionWidth() * sizeScale * sizeMultiplier;
        drawHeight = atlasRegion.getRegionHeight() * sizeScale * sizeMultiplier;

        // Frames of an animated tile can be trimmed differently, so the untrimmed size is used for
        // drawing instead of the first frame's region.
        if (animatedTile != null) {
            drawWidth = originalWidth;
            drawHeight = originalHeight;
        }

        offsetXScaled = atlasRegion.offsetX * sizeScale * sizeMultiplier;
        offsetYScaled = atlasRegion.offsetY * sizeScale * sizeMultiplier;

        // The pivot is the centre of the untrimmed image, measured from the trimmed region's
        // corner, so rotation happens about the image centre.
        originX = originalWidth / 2f - offsetXScaled;
        originY = originalHeight / 2f - offsetYScaled;

        // maxX and maxY are 0 so that the centre computed below is simply half the untrimmed size.
        minX = drawWidth;
        maxX = 0f;
        minY = drawHeight;
        maxY = 0f;

        scaleX = MapPropertyUtils.getPropertyOr(this.properties, "r63p", 1f);
        scaleY = MapPropertyUtils.getPropertyOr(this.properties, "r64p", 1f);
        // Example: scales 1 and a 0.64x0.32 draw size give hypot 0.7155, so the radius is about
        // 0.358.
        radius = (float) (Math.hypot(scaleX * drawWidth, scaleY * drawHeight) / 2.0);

        float cx = maxX + originalWidth / 2f;
        float cy = maxY + originalHeight / 2f;
        localCenter.set(cx, cy);
        // The centre offset is rotated by the tile angle in degrees, while the angle itself is
        // stored in radians for render.
        float angleDeg = MapPropertyUtils.getPropertyOr(this.properties, "r61p", 0f);
        angle = angleDeg * MathUtils.degreesToRadians;
        localCenter.rotate(angleDeg);

        // The placement properties are scaled by sizeScale; adding the rotated centre gives the
        // fixed worldPoint used for drawing and culling.
        float lx = MapPropertyUtils.getPropertyOr(this.properties, "r58p", 0f) * sizeScale;
        float ly = MapPropertyUtils.getPropertyOr(this.properties, "r59p", 0f) * sizeScale;
        worldCenter.set(lx + localCenter.x, ly + localCenter.y);
        worldPoint.set(worldCenter);

        staticBody = true;
        keepActive = true;
        alwaysSimulate = true;

        // Tiles default to layer 1; a negative value is stored as 0.
        int prop = MapPropertyUtils.getPropertyOr(this.properties, "drawLayer", 1).intValue();
        drawLayer = prop >= 0 ? prop : 0;
    }


    // === Constructor 3: Body-backed object ===
    public PhysicsObject(String name, TiledMapTile tile, TiledMapTile dustSource, Body body, MapProperties properties,
                         MapAssets.MapProps mapProps, float sizeScale, boolean fitToBody, boolean flipX,
                         boolean flipY, int defaultLayer, float sizeMultiplier) {
        // Reads every per-object setting from the map properties and binds the object to its body.
        // The load and init methods must run afterwards for joints, lights, particles, water and
        // explosions.
        safeCollide = false;
        this.sizeMultiplier = sizeMultiplier;

        this.tile = tile;
        this.dustSource = dustSource;
        this.objectProperties = properties;
        this.sizeScale = sizeScale;

        MapPropertyUtils.getPropertyOr(properties, "isHumanCollide", false).booleanValue();
        safeCollide = MapPropertyUtils.getPropertyOr(properties, "safeCollide", false);

        this.name = name;
        this.children = null;

        // Dust stays off unless the property enables it and a dust source tile is given;
        // randomTile reads the fields set here.
        hasDust = MapPropertyUtils.getPropertyOr(properties, "dustEnable", false);
        if (hasDust && dustSource != null) {
            dustRegion = dustSource.getTextureRegion();
            dustTile = dustSource instanceof AnimatedTiledMapTile ? (AnimatedTiledMapTile) dustSource : null;
            dustThreshold = MapPropertyUtils.getPropertyOr(properties, "dustThreshold", 0.4f);
            dustMax = MapPropertyUtils.getPropertyOr(properties, "dustMax", 10);
            // The dust size and speed properties are multiplied by 0.85, as are several other
            // length properties in this class.
            dustSizeMin = MapPropertyUtils.getPropertyOr(properties, "dustSizeMin", 0.02f) * 0.85f;
            dustSizeMax = MapPropertyUtils.getPropertyOr(properties, "dustSizeMax", 0.08f) * 0.85f;
            dustSizeFactor = MapPropertyUtils.getPropertyOr(properties, "dustSizeFactor", 1f);
            alphaMax = MapPropertyUtils.getPropertyOr(properties, "dustMaxAlpha", 1f);
            dustGravity = MapPropertyUtils.getPropertyOr(properties, "dustGravity", -8f);
            dustIsSmoke = MapPropertyUtils.getPropertyOr(properties, "dustIsSmoke", true);
            dustDamping = MapPropertyUtils.getPropertyOr(properties, "dustDamping", 2f);
            dustLiveTime = MapPropertyUtils.getPropertyOr(properties, "dustLiveTime", 1f);
            dustMaxSpeed = MapPropertyUtils.getPropertyOr(properties, "dustMaxSpeed", 64f) * 0.85f;
        } else {
            dustRegion = null;
            dustTile = null;
            hasDust = false;
        }

        this.properties = properties;
        impactSound = MapPropertyUtils.getPropertyOr(properties, "soundName", null);
        soundPeriod = MapPropertyUtils.getPropertyOr(this.properties, "soundPeriod", 1f);
        expSound = MapPropertyUtils.getPropertyOr(this.properties, "soundExpName", null);
        soundExpPeriod = MapPropertyUtils.getPropertyOr(this.properties, "soundExpPeriod", 0.2f);
        destroySound = MapPropertyUtils.getPropertyOr(this.properties, "soundDestroyName", null);
        soundDestroyPeriod = MapPropertyUtils.getPropertyOr(this.properties, "soundDestroyPeriod", 0.3f);
        soundMaxSpeed = MapPropertyUtils.getPropertyOr(this.properties, "soundMaxAtSpeed", 10f);

        // A sound is kept only if eventListener already knows it; with no listener all three are
        // cleared.
        if (!hasSound(impactSound)) impactSound = null;
        if (!hasSound(expSound)) expSound = null;
        if (!hasSound(destroySound)) destroySound = null;

        // "all" (the default) leaves soundWith null, so any code plays the sound; otherwise, for
        // example, "3,7" gives {3, 7}. A part that is not a number throws NumberFormatException.
        String soundWith = MapPropertyUtils.getPropertyOr(this.properties, "soundWith", "all");
        if (soundWith.equals("all")) {
            this.soundWith = null;
        } else {
            String[] parts = soundWith.split(",");
            if (parts.length >= 1) {
                this.soundWith = new short[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    this.soundWith[i] = Short.parseShort(parts[i]);
                }
            } else {
                this.soundWith = null;
            }
        }

        this.body = body;
        // Captured for reset, which puts the body back into this state.
        initialActive = body.isActive();
        initialAwake = this.body.isAwake();
        this.flipX = flipX;
        this.flipY = flipY;

        // With no tile, the draw box comes from the body's extents; for example, extents -1..1 by
        // 0..0.5 give a 2x0.5 box centred at (0, 0.25).
        if (tile == null) {
            minX = PhysicsPool.getMinX(body);
            maxX = PhysicsPool.getMaxX(body);
            minY = PhysicsPool.getMinY(body);
            maxY = PhysicsPool.getMaxY(body);
            drawWidth = Math.abs(minX - maxX);
            drawHeight = Math.abs(minY - maxY);
            radius = (float) (Math.hypot(scaleX * drawWidth, scaleY * drawHeight) / 2.0);
            float cx = minX + drawWidth / 2f;
            float cy = minY + drawHeight / 2f;
            localCenter.set(cx, cy);
        } else {
            if (!(tile instanceof StaticTiledMapTile)) {
                this.animatedTile = tile;
            } else {
                this.animatedTile = null;
            }

            atlasRegion = (TextureAtlas.AtlasRegion) tile.getTextureRegion();
            originalWidth = atlasRegion.originalWidth * sizeScale * this.sizeMultiplier;
            originalHeight = atlasRegion.originalHeight * sizeScale * this.sizeMultiplier;

            // Stretches the sprite to the body's extents. Example: a 2x1 body with a region 100x50
            // cut from a 120x60 image gives drawWidth 2 and scaleXf 0.02, and after zoomW 1.15 it
            // gives scaleX 1.15 times 100/120, about 0.958.
            if (fitToBody) {
                minX = PhysicsPool.getMinX(body);
                maxX = PhysicsPool.getMaxX(body);
                minY = PhysicsPool.getMinY(body);
                maxY = PhysicsPool.getMaxY(body);
                drawWidth = Math.abs(minX - maxX);
                drawHeight = Math.abs(minY - maxY);

                originalWidth = drawWidth;
                originalHeight = drawHeight;

                float scaleXf = originalWidth / atlasRegion.getRegionWidth();
                float scaleYf = drawHeight / atlasRegion.getRegionHeight();
                offsetXScaled = atlasRegion.offsetX * sizeScale * scaleXf;
                offsetYScaled = atlasRegion.offsetY * sizeScale * scaleYf;
                originX = drawWidth / 2f - offsetXScaled;
                originY = drawHeight / 2f - offsetYScaled;

                scaleX = MapPropertyUtils.getPropertyOr(this.properties, "zoomW", 1.15f);
                scaleY = MapPropertyUtils.getPropertyOr(this.properties, "zoomH", 1.15f);
                // The radius uses the zoom factors before they are multiplied by the
                // trimmed-to-untrimmed ratio below.
                radius = (float) (Math.hypot(scaleX * drawWidth, scaleY * drawHeight) / 2.0);

                scaleXf = atlasRegion.getRegionWidth() / (float) atlasRegion.originalWidth;
                scaleYf = (float) atlasRegion.getRegionHeight() / atlasRegion.originalHeight;
                scaleX = scaleXf * scaleX;
                scaleY = scaleYf * scaleY;
                float cx = minX + drawWidth / 2f;
                float cy = minY + drawHeight / 2f;
                localCenter.set(cx, cy);
            } else {
                drawWidth = atlasRegion.getRegionWidth() * sizeScale * this.sizeMultiplier;
                drawHeight = atlasRegion.getRegionHeight() * sizeScale * this.sizeMultiplier;

                if (this.animatedTile != null) {
                    drawWidth = originalWidth;
                    drawHeight = originalHeight;
                }

                offsetXScaled = atlasRegion.offsetX * sizeScale * this.sizeMultiplier;
                offsetYScaled = atlasRegion.offsetY * sizeScale * this.sizeMultiplier;
                originX = originalWidth / 2f - offsetXScaled;
                originY = originalHeight / 2f - offsetYScaled;

                minX = drawWidth;
                maxX = 0f;
                minY = drawHeight;
                maxY = 0f;

                scaleX = MapPropertyUtils.getPropertyOr(this.properties, "r63p", 1f);
                scaleY = MapPropertyUtils.getPropertyOr(this.properties, "r64p", 1f);
                radius = (float) (Math.hypot(scaleX * drawWidth, scaleY * drawHeight) / 2.0);

                float cx = maxX + originalWidth / 2f;
                float cy = maxY + originalHeight / 2f;
                localCenter.set(cx, cy);
            }
        }

        // worldCenter takes the body's transform at construction; worldPoint is then refreshed
        // each frame unless the body is static.
        worldCenter.set(body.getWorldPoint(localCenter));
        worldPoint.set(worldCenter);
        angle = body.getAngle();

        // Static bodies are always simulated, and their cached worldPoint is reused for culling
        // and drawing.
        this.staticBody = body.getType() == BodyDef.BodyType.StaticBody;

        keepActive = MapPropertyUtils.getPropertyOr(this.properties, "keepActive", false);
        alwaysSimulate = MapPropertyUtils.getPropertyOr(this.properties, "alwaySimulate", false);
        if (staticBody) alwaysSimulate = true;

        // The layer defaults to the caller's defaultLayer; negative values become 0.
        int layer = MapPropertyUtils.getPropertyOr(this.properties, "drawLayer", defaultLayer);
        drawLayer = layer < 0 ? 0 : layer;

        MapPropertyUtils.getPropertyOr(this.properties, "allowFlipControl", true).booleanValue();
        destroyable = MapPropertyUtils.getPropertyOr(this.properties, "destroyable", false);

        collideIgnored = MapPropertyUtils.getPropertyOr(this.properties, "collideIgnored", 1);
        destroyFlySpeed = MapPropertyUtils.getPropertyOr(this.properties, "destroyFlySpeed", 0f);
        destroyVelocity = MapPropertyUtils.getPropertyOr(this.properties, "destroyVelocity", 4f);

        // A single duration seeds the countdown, the fade divisor and the default move threshold;
        // startDestroy later restores the first two from destroyTime.
        float time = MapPropertyUtils.getPropertyOr(this.properties, "destroyTime", 0.5f);
        destroyTime = time;
        destroyTimeLeft = time;
        destroyTimer = time;

        MapPropertyUtils.getPropertyOr(this.properties, "destroyTimeFromControl", 2f).floatValue();
        // Defaults to half the destroy time, so with 0.5 s a kinematic body starts moving when
        // 0.25 s remain.
        destroyTimeMove = MapPropertyUtils.getPropertyOr(this.properties, "destroyTimeMove", destroyTimeLeft / 2f);
        destroyAlpha = MapPropertyUtils.getPropertyOr(this.properties, "destroyAlpha", 0.2f);
        // Keeps the fade floor between 0.2 and 1, so a destroyed object never fades below 20%
        // alpha.
        destroyAlpha = MathUtils.clamp(destroyAlpha, 0.2f, 1.0f);

        coinValue = MapPropertyUtils.getPropertyOr(this.properties, "coin", 0);
        // A positive coin value makes the object destroyable unless the map sets "destroyable"
        // explicitly.
        if (coinValue > 0 && !this.properties.containsKey("destroyable")) {
            destroyable = true;
            if (staticBody) {
                destroyTimeLeft = 0;
                destroyTimer = 0;
            }
        }

        // explodeWith lists the contact codes that may start destruction; "all" leaves it null,
        // which accepts any code.
        if (destroyable) {
            explodeWith = null;
            String explodeWithStr = MapPropertyUtils.getPropertyOr(this.properties, "ctdWith", "all");
            if (explodeWithStr.equals("all")) {
                explodeWith = null;
            } else {
                String[] parts = explodeWithStr.split(",");
                if (parts.length >= 1) {
                    explodeWith = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        explodeWith[i] = Integer.parseInt(parts[i]);
                    }
                } else {
                    explodeWith = null;
                }
            }

            // The explosion settings are read only when the object explodes; loadExplosion later
            // replaces explodeRange with a value that also includes the body size.
            explodes = MapPropertyUtils.getPropertyOr(this.properties, "ctdExplode", false);
            if (explodes) {
                explodeRays = MapPropertyUtils.getPropertyOr(this.properties, "ctdExplodeRays", 20f);
                explodePower = MapPropertyUtils.getPropertyOr(this.properties, "ctdExplodePower", 125f);
                explodeRange = MapPropertyUtils.getPropertyOr(this.properties, "ctdExplodeRange", 1.5f) * 0.85f;
                explodeDensity = MapPropertyUtils.getPropertyOr(this.properties, "ctdExplodeDensity", 20f);
                slowFactor = MapPropertyUtils.getPropertyOr(this.properties, "slowEffectFactor", 3f);
                slowTime = MapPropertyUtils.getPropertyOr(this.properties, "slowEffectTime", 2.5f);
            }
        }
    }

    // Wakes or activates the body and moves attached effects along with it.
    private void syncAttachments() {
        // Objects that are always simulated are never put to sleep, so there is nothing to wake
        // here.
        if (!alwaysSimulate) {
            // keepActive bodies stay active and are only woken; other bodies were deactivated and
            // are activated again.
            if (keepActive) {
                boolean waking = !body.isAwake();
                if (waking) {
                    body.setAwake(true);
                }
                // Effects restart only on wake, so those of an awake object play through.
                if (attachedEffects != null && waking) {
                    for (int i = 0; i < attachedEffects.size; i++) {
                        if (attachAwake.get(i)) {
                            attachedEffects.get(i).start();
                        }
                    }
                }
            } else if (!body.isActive()) {
                // Only effects that attachAwake marks as running when the body slept are
                // restarted, so finished one-shot effects stay finished.
                body.setActive(true);
                if (attachedEffects != null) {
                    for (int i = 0; i < attachedEffects.size; i++) {
                        if (attachAwake.get(i)) {
                            attachedEffects.get(i).start();
                        }
                    }
                }
            }
        }

        // The attached light is switched on again on every in-view frame.
        if (attachedLight != null && !attachedLight.isActive()) {
            attachedLight.setActive(true);
        }

        // Each running effect is moved to the world point of its stored local offset, and is
        // rotated with the body only when it was attached with the flip flag.
        if (attachedEffects != null && body != null) {
            for (int i = 0; i < attachedEffects.size; i++) {
                ParticleFx fx = attachedEffects.get(i);
                if (!fx.isFinished()) {
                    Vector2 point = body.getWorldPoint(attachPoints.get(i));
                    fx.setPosition(point.x, point.y);
                    if (attachFlip.get(i)) {
                        fx.setRotation(body.getAngle() * MathUtils.radiansToDegrees);
                    }
                }
            }
        }

        // A rope is listed for this frame only; collectRenderable cleared waterList before
        // visiting the objects.
        if (waterSim != null) {
            waterList.add(waterSim);
        }
    }

    // Puts the body to sleep or deactivates it, remembering which effects were running.
    private void sleepAttached() {
        // Runs only on the transition to asleep or inactive, so the attachAwake snapshot is not
        // overwritten on later off-screen frames.
        if (alwaysSimulate) {
            return;
        }
        // The snapshot of each effect is taken before stopEmission, so syncAttachments restarts
        // only the effects that were still running.
        if (keepActive) {
            if (body.isAwake()) {
                body.setAwake(false);
                if (attachedLight != null && attachedLight.isActive()) {
                    attachedLight.setActive(false);
                }
                if (attachedEffects != null) {
                    for (int i = 0; i < attachedEffects.size; i++) {
                        attachAwake.set(i, !attachedEffects.get(i).isFinished());
                        attachedEffects.get(i).stopEmission();
                    }
                }
            }
        } else if (body.isActive()) {
            body.setActive(false);
            if (attachedLight != null && attachedLight.isActive()) {
                attachedLight.setActive(false);
            }
            if (attachedEffects != null) {
                for (int i = 0; i < attachedEffects.size; i++) {
                    attachAwake.set(i, !attachedEffects.get(i).isFinished());
                    attachedEffects.get(i).stopEmission();
                }
            }
        }
    }


    // === collectRenderable ===
    public static int collectRenderable(float viewX, float viewY, float viewRight, float drawMinX, float drawMinY,
                                        float drawMaxX, float drawMaxY, float deltaTime) {
        // Must follow resetAll, which sizes renderQueue and orders visibleObjects by layer. The
        // view bounds decide which bodies are woken or put to sleep; the separate draw bounds
        // decide which objects are queued. The return value is the coin total of objects destroyed
        // since the last call.
        queryX = viewX;
        queryY = viewY;
        queryRight = viewRight;
        queryMaxY = Float.MAX_VALUE;
        renderCount = 0;
        // Cleared so that syncAttachments can list the ropes in view for this frame.
        waterList.clear();

        int destroyedRemoved = 0;

        for (int i = 0; i < visibleObjects.size; i++) {
            PhysicsObject obj = visibleObjects.get(i);
            currentObject = obj;

            // Destroyed objects are dropped here and their coin value is taken once. Example:
            // coinValue 5 adds 5 to the result, and removedCount goes back to 0. The i-- revisits
            // the element that shifted into this index.
            if (obj.isDestroyed) {
                int count = obj.removedCount;
                obj.removedCount = 0;
                destroyedRemoved += count;
                visibleObjects.removeIndex(i--);
                continue;
            }

            Body body = obj.body;
            if (body != null) {
                // Static bodies reuse the cached point; others are recomputed from the body's
                // transform.
                tempVector.set(obj.staticBody ? obj.worldPoint : body.getWorldPoint(obj.localCenter));
                currentObject.worldPoint.set(tempVector);

                // Circle-against-band test. Example: x = 10 with radius 1 against viewX 11.5 gives
                // 11 < 11.5, so the object is put to sleep and skipped.
                if (tempVector.x + currentObject.radius < viewX || tempVector.x - currentObject.radius > viewRight) {
                    currentObject.sleepAttached();
                    continue;
                }
                // The upper bound is Float.MAX_VALUE, so in practice only the bottom edge of the
                // view culls vertically.
                if (tempVector.y + currentObject.radius < viewY || tempVector.y - currentObject.radius > Float.MAX_VALUE) {
                    currentObject.sleepAttached();
                    continue;
                }

                // In view: the body is woken or activated, and its effects, light and rope are
                // brought along.
                currentObject.syncAttachments();

                // The draw bounds are tested separately, so an object can be simulated without
                // being drawn. The angle is refreshed only for queued objects.
                if (tempVector.x + currentObject.radius >= drawMinX &&
                    tempVector.x - currentObject.radius <= drawMaxX &&
                    tempVector.y + currentObject.radius >= drawMinY &&
                    tempVector.y - currentObject.radius <= drawMaxY) {
                    currentObject.angle = currentObject.body.getAngle();
                    renderQueue[renderCount++] = currentObject;
                }
            } else if (obj.children != null) {
                tempVector.set(obj.worldPoint);
                if (tempVector.x + currentObject.radius < viewX ||
                    tempVector.x - currentObject.radius > viewRight ||
                    tempVector.y + currentObject.radius < viewY ||
                    tempVector.y - currentObject.radius > Float.MAX_VALUE) {

                    if (currentObject.childrenActive) {
                        for (PhysicsObject child : currentObject.children) {
                            // Children are assumed to be body-backed; a child without a body would
                            // throw here.
                            if (!child.isDestroyed && child.body.isActive()) {
                                child.body.setActive(false);
                            }
                        }
                        currentObject.childrenActive = false;
                    }
                } else {
                    if (!currentObject.childrenActive) {
                        for (PhysicsObject child : currentObject.children) {
                            if (!child.isDestroyed && !child.body.isActive()) {
                                child.body.setActive(true);
                            }
                        }
                        currentObject.childrenActive = true;
                    }

                    // Children are queued one by one in list order, which resetAll sorts by layer;
                    // the group itself is never queued.
                    for (PhysicsObject child : currentObject.children) {
                        if (child.isDestroyed) continue;
                        tempVector.set(child.body.getWorldPoint(child.localCenter));
                        if (tempVector.x + child.radius >= drawMinX &&
                            tempVector.x - child.radius <= drawMaxX &&
                            tempVector.y + child.radius >= drawMinY &&
                            tempVector.y - child.radius <= drawMaxY) {
                            child.worldPoint.set(tempVector);
                            child.angle = child.body.getAngle();
                            renderQueue[renderCount++] = child;
                        }
                    }
                }
            } else {
                // Bodyless tiles keep their fixed worldPoint, are never put to sleep and are only
                // tested against the draw bounds.
                tempVector.set(obj.worldPoint);
                if (tempVector.x + currentObject.radius >= drawMinX &&
                    tempVector.x - currentObject.radius <= drawMaxX &&
                    tempVector.y + currentObject.radius >= drawMinY &&
                    tempVector.y - currentObject.radius <= drawMaxY) {
                    renderQueue[renderCount++] = currentObject;
                }
            }
        }

        // Iterates backwards so that removeIndex does not skip the next effect.
        if (sharedEffects != null) {
            for (int i = sharedEffects.size - 1; i >= 0; i--) {
                ParticleFx fx = sharedEffects.get(i);
                fx.update(deltaTime);
                if (fx.isFinished()) {
                    sharedEffects.removeIndex(i);
                }
            }
        }

        return destroyedRemoved;
    }

    // === updateAll ===
    public static void updateAll(float deltaTime) {
        // Each rope is updated with the view saved by the last collectRenderable, so that call
        // must come first each frame.
        for (Rope rope : waterList) {
            rope.update(deltaTime, queryX, queryY, queryRight, queryMaxY);
        }

        // Stops explosion rays. A ray is deactivated once it is at least the range stored in its
        // Vector3 z away from the origin stored in x and y, or once its speed falls below 10 (len2
        // < 100). Example: origin (0,0), range 1.5 and position (1.2, 0.9) give distance 1.5, so
        // the ray is stopped.
        if (explosionPending) {
            boolean any = false;
            if (rayBodies != null) {
                for (int i = 0; i < rayBodies.size; i++) {
                    Body body = rayBodies.get(i);
                    if (body == null) {
                        rayBodies.removeIndex(i--);
                        continue;
                    }
                    if (body.isActive()) {
                        Object userData = body.getUserData();
                        Vector2 pos = body.getPosition();
                        boolean deactivate = false;

                        if (userData != null && userData instanceof Vector3) {
                            Vector3 v = (Vector3) userData;
                            float dist = pos.dst(v.x, v.y);
                            if (dist >= v.z) deactivate = true;
                        }

                        if (deactivate) {
                            body.setActive(false);
                        } else if (body.getLinearVelocity().len2() < 100.0f) {
                            body.setActive(false);
                        }
                        // Set even for a ray stopped on this pass, so explosionPending turns false
                        // only on the first pass that finds no active ray.
                        any = true;
                    }
                }
            }

            explosionPending = any;
            // Once the rays are done, the lights get a fresh 0.3 s before they are switched off.
            if (!any) lightFadeTimer = 0.3f;
        }

        // Light fading starts only after every explosion has finished.
        if (lightsActive && !explosionPending) {
            lightFadeTimer -= deltaTime;
            if (lightFadeTimer <= 0) {
                for (Light light : activeLights) {
                    light.setActive(false);
                }
                activeLights.clear();
                lightsActive = false;
            }
        }

        if (PhysicsObject.destroyQueue.size > 0) {
            // Iterates backwards because finished entries are removed in place.
            for (int i = PhysicsObject.destroyQueue.size - 1; i >= 0; --i) {
                PhysicsObject obj = PhysicsObject.destroyQueue.get(i);
                boolean shouldRemove = true;

                // Entries that are no longer triggered, not destroyable or already destroyed are
                // simply removed.
                if (obj.destroyable && obj.isTriggered && !obj.isDestroyed) {
                    obj.destroyTimeLeft -= deltaTime;

                    if (obj.destroyTimeLeft <= 0.0f) {
                        // The coin value is banked before isDestroyed is set, because
                        // collectRenderable takes it when it drops the object.
                        if (obj.coinValue > 0) {
                            obj.removedCount += obj.coinValue;
                        }

                        Vector2 worldCenter;
                        // Static bodies use the sprite centre mapped through the body transform;
                        // moving bodies use the body's mass centre.
                        if (obj.staticBody) {
                            worldCenter = obj.body.getWorldPoint(obj.localCenter);
                        } else {
                            worldCenter = obj.body.getWorldCenter();
                        }

                        // Exploding objects launch explodeRays spark bodies outward from the
                        // centre; the sparks are then stopped by the ray pass at the top of this
                        // method.
                        if (obj.explodes) {
                            World world = obj.body.getWorld();
                            explosionPending = true;
                            if (PhysicsObject.eventListener != null) {
                                PhysicsObject.eventListener.emitDustIfVisible(worldCenter);
                            }

                            if (rayBodies == null) {
                                rayBodies = new Array<>(false, 40);
                            }

                            int spawned = 0;

                            // Reuse inactive ray bodies
                            for (int j = 0; j < rayBodies.size; j++) {
                                Body rayBody = rayBodies.get(j);
                                if (rayBody == null || rayBody.isActive()) continue;
                                if (spawned >= obj.explodeRays) break;

                                rayBody.setTransform(worldCenter, 0f);
                                rayBody.setActive(true);
                                // Rays are spread evenly around the circle. Example: with 20 rays,
                                // ray 5 gets 5/20 of 360 degrees = 90 degrees and velocity (0,
                                // explodePower).
                                double rayAngle = spawned / obj.explodeRays * MathUtils.degreesToRadians * 360.0f;
                                rayBody.setLinearVelocity((float) (Math.cos(rayAngle) * obj.explodePower),
                                        (float) (Math.sin(rayAngle) * obj.explodePower));

                                Object userData = rayBody.getUserData();
                                boolean needNew = true;
                                if (userData != null && userData instanceof Vector3) {
                                    Vector3 v = (Vector3) userData;
                                    // A reused body keeps its Vector3, which gets the new origin
                                    // and range, so the ray pass measures from this explosion.
                                    v.set(worldCenter, obj.explodeRange);
                                    needNew = false;
                                }
                                if (needNew) {
                                    rayBody.setUserData(new Vector3(worldCenter, obj.explodeRange));
                                }

                                ++spawned;
                            }

                            // Spawn new ray bodies
                            if (spawned < obj.explodeRays - 1.0f) {
                                while (spawned < obj.explodeRays) {
                                    float rayAngle = spawned / obj.explodeRays * MathUtils.degreesToRadians * 360.0f;
                                    // Sparks are fast bullet bodies with fixed rotation, no
                                    // gravity and heavy damping, so they sweep outward and slow
                                    // down quickly.
                                    if (sparkBodyDef == null) {
                                        sparkBodyDef = new BodyDef();
                                        sparkBodyDef.type = BodyDef.BodyType.DynamicBody;
                                        sparkBodyDef.fixedRotation = true;
                                        sparkBodyDef.bullet = true;
                                        sparkBodyDef.linearDamping = 10.0f;
                                        sparkBodyDef.gravityScale = 0.0f;
                                    }

                                    sparkBodyDef.position.set(worldCenter);
                                    sparkBodyDef.linearVelocity.set(
                                            (float) (obj.explodePower * Math.cos(rayAngle)),
                                            (float) (Math.sin(rayAngle) * obj.explodePower)
                                    );

                                    Body sparkBody = world.createBody(sparkBodyDef);

                                    if (sparkFixtureDef == null) {
                                        // The fixture is a 0.04 radius circle that bounces almost
                                        // fully. It has category and mask bits Short.MAX_VALUE and
                                        // group -50, and fixtures sharing a negative group never
                                        // collide with each other in Box2D.
                                        CircleShape shape = new CircleShape();
                                        shape.setRadius(0.04f);
                                        sparkFixtureDef = new FixtureDef();
                                        sparkFixtureDef.shape = shape;
                                        sparkFixtureDef.friction = 0.0f;
                                        sparkFixtureDef.restitution = 0.99f;
                                        sparkFixtureDef.filter.groupIndex = -50;
                                        sparkFixtureDef.filter.maskBits = Short.MAX_VALUE;
                                        sparkFixtureDef.filter.categoryBits = Short.MAX_VALUE;
                                    }

                                    // The total density is split among the rays (for example 20
                                    // over 20 rays gives 1 each); reused bodies keep the density
                                    // they were made with.
                                    sparkFixtureDef.density = obj.explodeDensity / obj.explodeRays;
                                    sparkBody.createFixture(sparkFixtureDef);
                                    sparkBody.setUserData(new Vector3(worldCenter, obj.explodeRange));
                                    rayBodies.add(sparkBody);
                                    ++spawned;
                                }
                            }

                            // The explosion sound is played without a position; the plain destroy
                            // sound below gets the world centre.
                            playSound(obj.expSound, 1.0f, null, obj.soundExpPeriod);

                            if (PhysicsObject.eventListener != null) {
                                // Lets the listener apply the slow-down effect with this object's
                                // strength and duration.
                                PhysicsObject.eventListener.slowDownIfVisible(
                                        worldCenter, obj.slowTime, obj.slowFactor);
                            }

                        } else {
                            playSound(obj.destroySound, 1.0f, worldCenter, obj.soundDestroyPeriod);
                        }

                        // Effects + light
                        if (obj.explosionEffect != null) {
                            obj.explosionEffect.setPosition(worldCenter.x, worldCenter.y);
                            obj.explosionEffect.start();

                            if (sharedEffects == null) {
                                sharedEffects = new Array<>();
                            }
                            sharedEffects.add(obj.explosionEffect);
                        }

                        // The destroy light is placed at the centre and lit; it goes out after the
                        // fade timer in the light pass above.
                        if (obj.destroyLight != null) {
                            obj.destroyLight.setPosition(worldCenter);
                            obj.destroyLight.setActive(true);
                            activeLights.add(obj.destroyLight);
                            // A fade timer run out by an earlier light would switch this one
                            // off at once.
                            lightFadeTimer = 0.3f;
                            lightsActive = true;
                        }

                        // The object is dropped from visibleObjects by the next collectRenderable,
                        // which also returns its banked coins.
                        obj.isDestroyed = true;

                        if (obj.attachedEffects != null) {
                            for (ParticleFx fx : obj.attachedEffects) fx.stopEmission();
                        }
                        if (obj.attachedLight != null) {
                            obj.attachedLight.setActive(false);
                        }

                        // Deactivating the body takes it out of the simulation and contact
                        // handling until reset restores its initial state.
                        obj.body.setAwake(false);
                        obj.body.setActive(false);

                    } else {
                        // Kinematic bodies start moving once the remaining time drops below
                        // destroyTimeMove: either at destroyFlySpeed straight up (down when
                        // negative) or by becoming dynamic and falling.
                        if (obj.destroyTimeLeft < obj.destroyTimeMove && obj.body.getType() == BodyDef.BodyType.KinematicBody) {
                            if (obj.destroyFlySpeed != 0.0f) {
                                obj.body.setLinearVelocity(0.0f, obj.destroyFlySpeed);
                            } else {
                                obj.body.setType(BodyDef.BodyType.DynamicBody);
                            }
                        }

                        // The fade is the remaining fraction, floored at destroyAlpha; for example
                        // 0.2 s left of 0.5 s gives alpha 0.4. The entry stays queued for the next
                        // frame.
                        if (obj.destroyTimer > 0.0f) {
                            obj.alpha = obj.destroyTimeLeft / obj.destroyTimer;
                            if (obj.alpha < obj.destroyAlpha) obj.alpha = obj.destroyAlpha;
                            shouldRemove = false;
                        }
                    }
                }

                if (shouldRemove) {
                    PhysicsObject.destroyQueue.removeIndex(i);
                }
            }
        }
    }

    // === disposeAll ===
    public static void disposeAll() {
        // Frees shared GPU and physics resources and empties the static lists at the end of a
        // level; registered objects must be registered again afterwards.
        eventListener = null;

        if (waterShader != null) {
            waterShader.dispose();
            waterShader = null;
        }

        if (waterEffects != null) {
            for (Rope rope : waterEffects) {
                rope.dispose();
            }
            waterEffects.clear();
        }

        if (waterList != null) {
            waterList.clear();
        }

        if (destroyQueue != null) {
            destroyQueue.clear();
        }

        if (visibleObjects != null) {
            visibleObjects.clear();
        }

        if (sharedEffects != null) {
            sharedEffects.clear();
        }

        // The shape inside the spark fixture def is released here, and the def is nulled so the
        // next explosion builds a new one.
        if (sparkFixtureDef != null) {
            sparkFixtureDef.shape.dispose();
            sparkFixtureDef = null;
        }

        renderCount = 0;
        clearRegistry();
    }

    // === render ===
    public static void render(int targetLayer, SpriteBatch batch, Matrix4 transformMatrix, float timer, int layerMode) {
        // Draws the objects that collectRenderable queued, then every shared effect. Callers can
        // draw by layer using targetLayer and layerMode.
        float waterTime = 0f;

        // The water phase is timer times pi/2, wrapped by one subtraction of 2*pi. Example: timer
        // 5 gives 7.854, which becomes 1.571.
        if (waterList.size > 0) {
            waterTime = timer * MathUtils.HALF_PI;
            if (waterTime > MathUtils.PI2) {
                waterTime -= MathUtils.PI2;
            }
        }

        for (int i = 0; i < renderCount; i++) {
            PhysicsObject obj = renderQueue[i];
            currentObject = obj;

            // A negative targetLayer draws everything. Mode 0 draws only that layer; a negative
            // mode stops at the first object at or above the layer, which relies on the queue
            // being in layer order; a positive mode skips objects below the layer.
            if (targetLayer >= 0) {
                if (layerMode == 0) {
                    if (targetLayer != obj.drawLayer) continue;
                } else if (layerMode < 0) {
                    if (obj.drawLayer >= targetLayer) break;
                } else if (layerMode > 0 && obj.drawLayer < targetLayer) {
                    continue;
                }
            }

            if (obj.waterSim == null) {
                // Animated tiles take the current frame's region and recompute its size, offsets
                // and pivot, because frames can be trimmed differently.
                if (obj.animatedTile != null) {
                    obj.atlasRegion = (TextureAtlas.AtlasRegion) obj.animatedTile.getTextureRegion();
                    obj.drawWidth = obj.sizeScale * obj.atlasRegion.getRegionWidth() * obj.sizeMultiplier;
                    obj.drawHeight = obj.sizeScale * obj.atlasRegion.getRegionHeight() * obj.sizeMultiplier;
                    obj.offsetXScaled = obj.atlasRegion.offsetX * obj.sizeScale * obj.sizeMultiplier;
                    obj.offsetYScaled = obj.sizeScale * obj.atlasRegion.offsetY * obj.sizeMultiplier;
                    // originalWidth and originalHeight already include sizeMultiplier.
                    obj.originX = obj.originalWidth / 2f - obj.offsetXScaled;
                    obj.originY = obj.originalHeight / 2f - obj.offsetYScaled;
                }

                if (obj.atlasRegion != null) {
                    // Objects counting down to destruction are drawn with their fade alpha, and
                    // the batch colour is restored afterwards so later sprites are not affected.
                    boolean isFading = obj.destroyable && obj.isTriggered;
                    Color backup = BackgroundColor.getColor(batch);
                    if (isFading) {
                        batch.setColor(backup.r, backup.g, backup.b, obj.alpha);
                    }

                    // The untrimmed image's lower-left corner sits half its size from worldPoint,
                    // and the trim offset moves the region into place. Flips negate the scale, and
                    // the angle is converted to degrees for SpriteBatch.
                    batch.draw(
                            obj.atlasRegion,
                            obj.worldPoint.x - obj.originalWidth / 2f + obj.offsetXScaled,
                            obj.worldPoint.y - obj.originalHeight / 2f + obj.offsetYScaled,
                            obj.originX,
                            obj.originY,
                            obj.drawWidth,
                            obj.drawHeight,
                            obj.flipX ? -obj.scaleX : obj.scaleX,
                            obj.flipY ? -obj.scaleY : obj.scaleY,
                            obj.angle * MathUtils.radiansToDegrees
                    );

                    if (isFading) {
                        batch.setColor(backup);
                    }
                }
            } else {
                // Water rendering
                batch.end();

                Gdx.gl.glDepthMask(false);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, 3413);

                waterShader.begin();
                waterShader.setUniformMatrix("u_projTrans", transformMatrix);
                // The fragment shader outputs transparent black below this height, so the mesh is
                // clipped at the rope's bottom.
                waterShader.setUniformf("bottomPosition", currentObject.waterSim.getBottomY());

                currentObject.waterSim.updateMesh(waterTime, false);
                currentObject.waterSim.render(waterShader);

                waterShader.end();
                batch.begin();
            }
        }

        // Shared effects are drawn on every render call, whatever targetLayer and layerMode are.
        if (sharedEffects != null) {
            for (ParticleFx fx : sharedEffects) {
                fx.render(batch);
            }
        }
    }

    // === renderWater ===
    public static void renderWater(Matrix4 transformMatrix, float timer) {
        // Draws only the background meshes of ropes in view, for ropes with backgroundEnabled; the
        // front surfaces are drawn by render. The phase is computed as in render so both passes
        // match.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, 3413);

        if (waterList.size > 0) {
            float waterTime = timer * MathUtils.HALF_PI;

            if (waterTime > MathUtils.PI2) {
                waterTime -= MathUtils.PI2;
            }

            waterShader.begin();
            waterShader.setUniformMatrix("u_projTrans", transformMatrix);

            for (Rope rope : waterList) {
                if (rope.backgroundEnabled) {
                    waterShader.setUniformf("bottomPosition", rope.getBottomY());
                    rope.updateMesh(waterTime, true);
                    rope.render(waterShader);
                }
            }

            waterShader.end();
        }
    }

    /**
     * Find parent object that contains this child.
     */
    public static PhysicsObject findParent(PhysicsObject child) {
        // Linear search over every registered group; returns null for objects that are not in a
        // group.
        for (PhysicsObject obj : allObjects) {
            if (obj.children != null && obj.children.contains(child, false)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Used at construction, so a listener set later does not restore sounds that were dropped
     * here.
     */
    private static boolean hasSound(String soundName) {
        if (soundName == null) return false;
        if (eventListener == null) return false;
        return eventListener.getSound(soundName) != null;
    }

    /**
     * The period is passed in milliseconds; for example 0.3 s becomes 300.
     */
    private static void playSound(String soundName, float volume, Vector2 position, float period) {
        if (soundName == null) return;
        if (eventListener != null) {
            eventListener.playSound(soundName, volume, position, (long) (period * 1000f));
        }
    }

    public static void resetAll(World world) {
        // Rebuilds the per-level static state from allObjects and the world. It must run after all
        // objects, children and water are set up and before the first collectRenderable.
        maxLayer = 0;
        minLayer = 0;
        renderCount = 0;

        worldBodies.clear();
        waterEffects.clear();
        waterList.clear();
        destroyQueue.clear();
        explosionPending = false;
        activeLights.clear();
        lightsActive = false;
        if (rayBodies != null) rayBodies.clear();
        if (sharedEffects != null) sharedEffects.clear();

        visibleObjects.clear();
        // Reserves room for the worst case in which every registered object is listed.
        visibleObjects.ensureCapacity(allObjects.size);

        world.getBodies(worldBodies);
        int renderQueueNeeded = 0;

        // Scan all objects for layer extents + water
        for (PhysicsObject obj : allObjects) {
            maxLayer = Math.max(maxLayer, obj.drawLayer);
            minLayer = Math.min(minLayer, obj.drawLayer);
            if (obj.waterSim != null) {
                waterEffects.add(obj.waterSim);
            }
        }

        // Objects are placed in visibleObjects layer by layer, from minLayer to maxLayer.
        if (minLayer <= maxLayer) {
            // The scan repeats for each layer, so the cost is layers times objects. Objects with
            // no sprite, water, children, effect or light are never listed, so they are never
            // culled or put to sleep.
            for (int layer = minLayer; layer <= maxLayer; layer++) {
                for (PhysicsObject obj : allObjects) {
                    boolean hasEffects = obj.attachedEffects != null;
                    if (hasEffects) hasEffects = obj.attachedEffects.size > 0;
                    boolean shouldRender = obj.animatedTile != null || obj.atlasRegion != null || obj.waterSim != null || obj.children != null || hasEffects || obj.attachedLight != null;

                    if (!shouldRender || layer != obj.drawLayer) continue;

                    visibleObjects.add(obj);
                    // A plain object takes one queue slot; a group takes one per child, since only
                    // its children are queued.
                    if (obj.children == null) {
                        renderQueueNeeded++;
                    } else {
                        renderQueueNeeded += obj.children.size;

                        // Children are moved back layer by layer from minChildLayer to
                        // maxChildLayer, keeping their order within a layer. Example: layers [3,
                        // 1, 3, 2] become [1, 2, 3, 3].
                        if (obj.hasLayerSpread) {
                            tempChildren.clear();
                            tempChildren.addAll(obj.children);
                            obj.children.clear();

                            for (int subLayer = obj.minChildLayer; subLayer <= obj.maxChildLayer; subLayer++) {
                                for (int k = 0; k < tempChildren.size; k++) {
                                    PhysicsObject child = tempChildren.get(k);
                                    if (child.drawLayer == subLayer) {
                                        obj.children.add(child);
                                        tempChildren.removeIndex(k--);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Waking and then putting every body-backed object to sleep makes them all start inactive
        // or asleep with a fresh effect snapshot; collectRenderable wakes the ones in view.
        for (PhysicsObject obj : visibleObjects) {
            if (obj.body != null) {
                obj.syncAttachments();
                obj.sleepAttached();
            }
        }

        // syncAttachments just listed ropes, which must not count as being in view.
        waterList.clear();

        // The queue only grows, so a smaller level keeps the larger array.
        if (renderQueue.length < renderQueueNeeded) {
            renderQueue = new PhysicsObject[renderQueueNeeded];
        }
    }

    public final void attachParticle(ParticleFx particleFx, Vector2 localPos, boolean attachToBody) {
        // Ignored for objects without a body. The four lists stay index-aligned; localPos is
        // copied, so the caller may reuse its vector.
        if (body == null) return;

        if (attachedEffects == null) {
            attachedEffects = new Array<>();
            attachPoints = new Array<>();
            attachFlip = new Array<>();
            attachAwake = new Array<>();
        }

        attachPoints.add(localPos.cpy());
        attachFlip.add(attachToBody);
        attachedEffects.add(particleFx);
        // The initial awake flag records whether the effect is already running, so a later wake
        // restarts only running effects.
        attachAwake.add(!particleFx.isFinished());
    }

    public final void loadJoints(MapAssets.MapProps props, ObjectMap<String, Joint> jointMap) {
        // Resolves the comma-separated ctjName list against the joint map. jointCount counts the
        // listed names, while missing joints leave null slots that onContact skips.
        MapProperties properties = this.properties;

        String jointNames = MapPropertyUtils.getPropertyOr(properties, "ctjName", "");
        String[] jointNameList;

        if (jointNames.equals("")) {
            jointCount = 0;
            jointNameList = null;
        } else {
            jointNameList = jointNames.split(",");
            jointCount = jointNameList.length;
        }

        hasJoints = jointCount > 0;
        if (!hasJoints) return;

        joints = new Joint[jointCount];
        jointModes = new int[jointCount];
        jointCounter = 0;
        jointMax = MapPropertyUtils.getPropertyOr(this.properties, "ctjMaxNo", -1);

        // "all" accepts any code. A list of two or more codes fills jointWith; a single value is
        // read again as a number into jointWithSingle, with the default "0" matching code 0.
        String jointWithStr = MapPropertyUtils.getPropertyOr(this.properties, "ctjWith", "0");
        if (jointWithStr.equals("all")) {
            jointsAll = true;
        } else {
            String[] parts = jointWithStr.split(",");
            if (parts.length > 1) {
                jointWith = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    jointWith[i] = Integer.parseInt(parts[i]);
                }
            } else {
                jointWithSingle = MapPropertyUtils.getPropertyOr(this.properties, "ctjWith", 0);
                jointWith = null;
            }
        }

        // The minimum number of milliseconds between two accepted joint contacts.
        jointTime = MapPropertyUtils.getPropertyOr(this.properties, "ctjTime", 50);

        // Each joint takes the type at its own index, or the first type when the list is shorter.
        // Example: "2" with three joints gives type 2 for all three. The default "-1" gives mode
        // 1.
        String jointTypeStr = MapPropertyUtils.getPropertyOr(this.properties, "ctjType", "-1");
        String[] jointTypes = jointTypeStr.split(",");
        int firstType = jointTypes.length > 0 ? Integer.parseInt(jointTypes[0]) : 0;
        boolean hasValidJoint = false;

        for (int i = 0; i < jointCount; i++) {
            Joint joint = jointMap.get(jointNameList[i], null);
            if (joint == null) continue;

            joints[i] = joint;
            int mode;
            if (i < jointTypes.length) {
                mode = Integer.parseInt(jointTypes[i]);
            } else {
                mode = firstType;
            }

            // Only type codes 1 to 4 are mapped through quintIndices; any other code gives mode 1,
            // which onContact does not act on.
            jointModes[i] = (mode > 0 && mode < 5) ? IntPropertyResolver.quintIndices[mode] : 1;
            hasValidJoint = true;
        }

        // If no listed joint exists, the object drops its joint behaviour completely.
        if (!hasValidJoint) {
            jointCount = 0;
            hasJoints = false;
        }
    }


    public final void loadLights(MapAssets.MapProps props, ObjectMap<String, Light> lightMap, RayHandler rayHandler) {
        // Resolves ctlName against the light map and reads the ambient level. An object with an
        // ambient level in 0..1 but no named lights becomes ambient-only: it keeps hasLights,
        // parses the contact filter and returns with empty arrays.
        MapProperties properties = this.properties;

        String lightNames = MapPropertyUtils.getPropertyOr(properties, "ctlName", "");
        String[] lightNameList;

        if (lightNames.equals("")) {
            lightCount = 0;
            lightNameList = null;
        } else {
            lightNameList = lightNames.split(",");
            lightCount = lightNameList.length;
        }

        hasLights = lightCount > 0;
        ambientLight = MapPropertyUtils.getPropertyOr(this.properties, "ctlAmbientLight", -1.0f);

        boolean hasAmbient;
        if (ambientLight >= 0.0f && ambientLight <= 1.0f) {
            if (!hasLights) {
                hasLights = true;
                hasAmbient = true;
            } else {
                hasAmbient = false;
            }
            this.rayHandler = rayHandler;
        } else {
            this.rayHandler = null;
            hasAmbient = false;
        }

        if (!hasLights) return;

        // The arrays are created only on the first call; later calls fill the existing arrays.
        if (lights == null) lights = new Light[lightCount];
        if (lightModes == null) lightModes = new int[lightCount];

        // The minimum number of milliseconds between two accepted light contacts.
        lightTime = MapPropertyUtils.getPropertyOr(this.properties, "ctlTime", 50);
        String lightWithStr = MapPropertyUtils.getPropertyOr(this.properties, "ctlWith", "0");

        // The filter is parsed as for joints: "all", a list of two or more codes, or a single
        // numeric code.
        if (lightWithStr.equals("all")) {
            lightsAll = true;
        } else {
            String[] parts = lightWithStr.split(",");
            if (parts.length > 1) {
                lightWith = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    lightWith[i] = Integer.parseInt(parts[i]);
                }
            } else {
                lightWithSingle = MapPropertyUtils.getPropertyOr(this.properties, "ctlWith", 0);
                lightWith = null;
            }
        }

        if (hasAmbient) return;

        String lightTypeStr = MapPropertyUtils.getPropertyOr(this.properties, "ctlType", "-1");
        String[] lightTypes = lightTypeStr.split(",");
        int firstType = lightTypes.length > 0 ? Integer.parseInt(lightTypes[0]) : 0;

        // This tests the rayHandler argument, so passing a RayHandler keeps the lights enabled
        // even when no name resolves.
        boolean hasValidLight = rayHandler != null;
        for (int i = 0; i < lightCount; i++) {
            Light light = lightMap.get(lightNameList[i], null);
            if (light == null) continue;

            lights[i] = light;
            int lightType;
            if (i < lightTypes.length) {
                lightType = Integer.parseInt(lightTypes[i]);
            } else {
                lightType = firstType;
            }

            // Types 0 to 2 are looked up in tripleIndices; any other type gives mode 2, which
            // onContact uses to switch the light off.
            lightModes[i] = (lightType >= 0 && lightType < 3) ? FloatPropertyResolver.tripleIndices[lightType] : 2;
            hasValidLight = true;
        }

        if (!hasValidLight) {
            lightCount = 0;
            hasLights = false;
        }
    }


    public final void loadDestroyBodies(MapAssets.MapProps props, ObjectMap<String, Body> bodyMap) {
        // Resolves the ctbName bodies to their PhysicsObjects through body user data; a body
        // without a PhysicsObject leaves a null target, which onContact skips.
        MapProperties properties = this.properties;

        String bodyNames = MapPropertyUtils.getPropertyOr(properties, "ctbName", null);
        String[] bodyNameList;

        if (bodyNames == null) {
            bodyDestroyCount = 0;
            bodyNameList = null;
        } else {
            bodyNameList = bodyNames.split(",");
            bodyDestroyCount = bodyNameList.length;
        }

        hasDestroyBodies = bodyDestroyCount > 0;
        if (!hasDestroyBodies) return;

        destroyTargets = new PhysicsObject[bodyDestroyCount];
        destroyModes = new int[bodyDestroyCount];

        // "all" leaves destroyWith null, which onContact treats as any code; otherwise each part
        // must be a number.
        String destroyWithStr = MapPropertyUtils.getPropertyOr(this.properties, "ctbWith", "0");
        if (destroyWithStr.equals("all")) {
            destroyWith = null;
        } else {
            String[] parts = destroyWithStr.split(",");
            if (parts.length >= 1) {
                destroyWith = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    destroyWith[i] = Integer.parseInt(parts[i]);
                }
            } else {
                destroyWith = null;
            }
        }

        // The minimum number of milliseconds between two accepted destroy-target contacts.
        destroyTimeMs = MapPropertyUtils.getPropertyOr(this.properties, "ctbTime", 50);

        String destroyTypeStr = MapPropertyUtils.getPropertyOr(this.properties, "ctbType", "-1");
        String[] destroyTypes = destroyTypeStr.split(",");
        int firstType = destroyTypes.length > 0 ? Integer.parseInt(destroyTypes[0]) : 0;

        boolean hasValidDestroy = false;
        for (int i = 0; i < bodyDestroyCount; i++) {
            Body body = bodyMap.get(bodyNameList[i], null);
            if (body == null) continue;

            destroyTargets[i] = findByBody(body);

            int destroyType;
            if (i < destroyTypes.length) {
                destroyType = Integer.parseInt(destroyTypes[i]);
            } else {
                destroyType = firstType;
            }

            // Types 0 to 3 are looked up in quadIndices; any other type gives mode 2, which
            // onContact uses to stop the target.
            destroyModes[i] = (destroyType >= 0 && destroyType < 4) ? FloatPropertyResolver.quadIndices[destroyType] : 2;
            hasValidDestroy = true;
        }

        if (!hasValidDestroy) {
            bodyDestroyCount = 0;
            hasDestroyBodies = false;
        }
    }


    public final void loadParticles(MapAssets.MapProps props, ObjectMap<String, ParticleFx> particleMap) {
        // Resolves ctpName against the particle map, parses the filter and modes, and, for modes
        // that spawn copies, the per-effect velocity and scale limits.
        MapProperties properties = this.properties;

        String particleNames = MapPropertyUtils.getPropertyOr(properties, "ctpName", "");
        String[] particleNameList;

        if (particleNames.equals("")) {
            particleCount = 0;
            particleNameList = null;
        } else {
            particleNameList = particleNames.split(",");
            particleCount = particleNameList.length;
        }

        hasParticles = particleCount > 0;
        if (!hasParticles) return;

        if (particles == null) particles = new ParticleFx[particleCount];
        if (particleModes == null) particleModes = new int[particleCount];

        particleTime = MapPropertyUtils.getPropertyOr(this.properties, "ctpTime", 50);
        String particleWithStr = MapPropertyUtils.getPropertyOr(this.properties, "ctpWith", "0");

        // The filter is parsed as for joints: "all", a list of two or more codes, or a single
        // numeric code.
        if (particleWithStr.equals("all")) {
            particlesAll = true;
        } else {
            String[] parts = particleWithStr.split(",");
            if (parts.length > 1) {
                particleWith = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    particleWith[i] = Integer.parseInt(parts[i]);
                }
            } else {
                particleWith = null;
                particleWithSingle = MapPropertyUtils.getPropertyOr(this.properties, "ctpWith", 0);
            }
        }

        String modeStr = MapPropertyUtils.getPropertyOr(this.properties, "ctpType", "0");
        String[] modeValues = modeStr.split(",");
        int defaultMode = modeValues.length > 0 ? Integer.parseInt(modeValues[0]) : 0;
        boolean hasValidParticles = false;

        for (int i = 0; i < particleCount; i++) {
            ParticleFx fx = particleMap.get(particleNameList[i], null);
            if (fx == null) continue;

            particles[i] = fx;
            int mode;
            if (i < modeValues.length) {
                mode = Integer.parseInt(modeValues[i]);
            } else {
                mode = defaultMode;
            }

            // Modes 0 to 6 are looked up in septIndices; any other type gives mode 2, which
            // onContact uses to stop emission.
            particleModes[i] = (mode >= 0 && mode < 7) ? IntPropertyResolver.septIndices[mode] : 2;
            // The spawning modes need sharedEffects. An existing list is emptied, which also drops
            // effects that other objects queued there.
            if (particleModes[i] == 5 || particleModes[i] == 6 || particleModes[i] == 7) {
                if (sharedEffects == null) sharedEffects = new Array<>();
                else sharedEffects.clear();

                if (particleMinVelocity == null) particleMinVelocity = new float[particleCount];
                if (particleMaxScale == null) particleMaxScale = new float[particleCount];
            }
            hasValidParticles = true;
        }

        // The limits are filled for every effect, with missing entries taking the first value.
        // Example: "2,4" for three effects gives 2, 4, 2; the defaults are 0 and 1.
        if (particleMinVelocity != null && particleMaxScale != null) {
            String minVelStr = MapPropertyUtils.getPropertyOr(this.properties, "ctpMinVelocity", "0");
            String[] minVelValues = minVelStr.split(",");
            float defaultMinVel = minVelValues.length > 0 ? Float.parseFloat(minVelValues[0]) : 0.0f;

            String maxScaleStr = MapPropertyUtils.getPropertyOr(this.properties, "ctpMaxScale", "1");
            String[] maxScaleValues = maxScaleStr.split(",");
            float defaultMaxScale = maxScaleValues.length > 0 ? Float.parseFloat(maxScaleValues[0]) : 1.0f;

            for (int i = 0; i < particleCount; i++) {
                particleMinVelocity[i] = i < minVelValues.length ? Float.parseFloat(minVelValues[i]) : defaultMinVel;
                particleMaxScale[i] = i < maxScaleValues.length ? Float.parseFloat(maxScaleValues[i]) : defaultMaxScale;
            }
        }

        if (!hasValidParticles) {
            particleCount = 0;
            hasParticles = false;
        }
    }


    public final void loadTarget(MapAssets.MapProps props, ObjectMap<String, Body> bodyMap) {
        // Links this object's contacts to another object's rope, found through the body named by
        // ctwName; without a rope on that object the link is cleared.
        MapProperties properties = this.properties;

        String bodyName = MapPropertyUtils.getPropertyOr(properties, "ctwName", "");
        if (bodyName == null) return;

        PhysicsObject targetObject = findByBody(bodyMap.get(bodyName));
        if (targetObject == null) return;

        Rope sim = targetObject.waterSim;
        if (sim == null) {
            this.waterMotion = null;
            return;
        }

        // The rope's body will move, so the target stops reusing its cached worldPoint.
        targetObject.staticBody = false;
        this.waterMotion = sim;
        // The speed defaults to the rope's own target velocity and the target defaults to 0.
        this.waterSpeed = MapPropertyUtils.getPropertyOr(this.properties, "ctwSpeed", sim.getTargetVelocity());
        this.waterTarget = MapPropertyUtils.getPropertyOr(this.properties, "ctwTarget", 0.0f);

        // "all" leaves waterWith null, which onContact treats as any code; otherwise each part
        // must be a number.
        String waterWithStr = MapPropertyUtils.getPropertyOr(this.properties, "ctwWith", "all");
        if (waterWithStr.equals("all")) {
            this.waterWith = null;
            return;
        }

        String[] values = waterWithStr.split(",");
        if (values.length >= 1) {
            this.waterWith = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                this.waterWith[i] = Integer.parseInt(values[i]);
            }
        } else {
            this.waterWith = null;
        }
    }

    public final void loadExplosion(MapAssets.MapProps props, ObjectMap<String, ParticleFx> particleMap, ObjectMap<String, Light> lightMap) {
        // Does nothing unless the object is destroyable. The range is the property times 0.85 plus
        // half the larger body extent; for example, a 2x1 body with the default 1.5 gives 1.275 +
        // 1 = 2.275.
        if (!destroyable) return;

        float halfWidth = Math.abs(PhysicsPool.getMinX(body) - PhysicsPool.getMaxX(body)) / 2f;
        float halfExtent = Math.max(halfWidth, Math.abs(PhysicsPool.getMinY(body) - PhysicsPool.getMaxY(body)) / 2f);

        explodeRange = (Float) FloatPropertyResolver.getFloatProperty(props, 1.5f, properties, "ctdExplodeRange") * 0.85f + halfExtent;

        // The explosion effect is a stopped, one-shot copy of the named template, with its scale
        // taken from ctdParticleScale or the template's own scale.
        String particleName = MapPropertyUtils.getPropertyOr(properties, "ctdParticle", null);
        if (particleName != null && particleMap.get(particleName) != null) {
            explosionEffect = new ParticleFx(particleMap.get(particleName));
            explosionEffect.stop();
            explosionEffect.setContinuous(false);
            explosionEffect.setScaleFactor(MapPropertyUtils.getPropertyOr(properties, "ctdParticleScale", explosionEffect.getScale()));
            if (sharedEffects == null) sharedEffects = new Array<>();
            else sharedEffects.clear();
        }

        // A missing light name or map leaves destroyLight null, and then no light is lit on
        // destruction.
        if (lightMap != null) {
            String lightName = MapPropertyUtils.getPropertyOr(properties, "ctdLight", null);
            if (lightName != null) {
                destroyLight = lightMap.get(lightName);
            }
        }
    }

    public final ParticleFx createParticle(MapAssets.MapProps props, ObjectMap<String, ParticleFx> particleMap) {
        // Creates an effect from the "particle" property, places it at the scaled r58p/r59p
        // position and attaches it to the body. It returns null when there is no body, no name or
        // no template.
        if (body == null) return null;

        MapProperties properties = this.properties;
        String particleName = MapPropertyUtils.getPropertyOr(properties, "particle", "");
        if (particleName == null) return null;
        if (particleName.equals("")) return null;

        ParticleFx template = particleMap.get(particleName);
        if (template == null) return null;

        ParticleFx particle = new ParticleFx(template);
        Vector2 worldPos = new Vector2(
            MapPropertyUtils.getPropertyOr(properties, "r58p", 0) * sizeScale,
            MapPropertyUtils.getPropertyOr(properties, "r59p", 0) * sizeScale
        );

        particle.setPosition(worldPos.x, worldPos.y);
        // Effects start at once unless parWait is true, which is the default; waiting effects are
        // started later by syncAttachments only if they were running.
        boolean waitForTrigger = MapPropertyUtils.getPropertyOr(properties, "parWait", true);
        if (!waitForTrigger) {
            particle.start();
        }

        // Each optional setting is applied only when its property has a non-empty value.
        if (!"".equals(MapPropertyUtils.getPropertyOr(properties, "parContinue", ""))) {
            boolean continuous = MapPropertyUtils.getPropertyOr(properties, "parContinue", true);
            particle.setContinuous(continuous);
        }

        if (!"".equals(MapPropertyUtils.getPropertyOr(properties, "parAttached", ""))) {
            boolean attached = MapPropertyUtils.getPropertyOr(properties, "parAttached", true);
            particle.setAttached(attached);
        }

        if (!"".equals(MapPropertyUtils.getPropertyOr(properties, "parAngleOffset", ""))) {
            float angleOffset = MapPropertyUtils.getPropertyOr(properties, "parAngleOffset", 0f);
            particle.setAngleOffset(angleOffset);
            particle.setRotation(0f);
        }

        float scale = MapPropertyUtils.getPropertyOr(properties, "parScale", 1f);
        if (scale != 1f) {
            particle.setScale(scale);
        }

        Body body = this.body;
        boolean useBodyAngle = MapPropertyUtils.getPropertyOr(properties, "bodyAngle", false);
        // The placement is turned into a body-local point. centerA, true by default, replaces it
        // with the body's local mass centre, and localAxisAX and localAxisAY override each
        // coordinate.
        Vector2 localAttach = body.getLocalPoint(worldPos);

        boolean useCenter = MapPropertyUtils.getPropertyOr(properties, "centerA", true);
        if (useCenter) {
            localAttach = body.getLocalCenter();
        }

        localAttach.x = MapPropertyUtils.getPropertyOr(properties, "localAxisAX", localAttach.x);
        localAttach.y = MapPropertyUtils.getPropertyOr(properties, "localAxisAY", localAttach.y);

        // attachParticle stores a copy, so later changes to the vector the body returned do not
        // move the effect.
        attachParticle(particle, localAttach, useBodyAngle);
        return particle;
    }

    public final void setBounds(float centerX, float centerY, float width, float height, int layer) {
        // Groups only. The radius is the full diagonal, so a 4x3 box gives radius 5; the layer is
        // clamped to be at least 0.
        if (children == null) return;

        worldPoint.set(centerX, centerY);
        worldCenter.set(centerX, centerY);
        radius = (float) Math.hypot(width, height);
        drawLayer = Math.max(layer, 0);
    }

    public final void startDestroy() {
        // Makes the object destroyable even if it was not, and restarts the countdown from
        // destroyTime even if it was already running. After destruction it does nothing.
        if (isDestroyed) return;

        destroyable = true;
        isTriggered = true;
        // One queue entry each: every entry takes the frame's time off the fade.
        if (!destroyQueue.contains(this, true)) destroyQueue.add(this);

        float time = destroyTime;
        destroyTimer = time;
        destroyTimeLeft = time;
    }

    public final void addChildren(Array<PhysicsObject> newChildren) {
        // Adds the children and widens the group's layer range. Example: children on layers 2 and
        // 5 give min 2, max 5 and a layer spread, and the group's own layer rises to at least 5,
        // so resetAll lists it once the highest child layer is reached.
        children.addAll(newChildren);

        int lowestLayer = Integer.MAX_VALUE;
        int highestLayer = Integer.MIN_VALUE;

        for (PhysicsObject child : newChildren) {
            lowestLayer = Math.min(lowestLayer, child.drawLayer);
            highestLayer = Math.max(highestLayer, child.drawLayer);
        }

        this.minChildLayer = Math.min(lowestLayer, this.minChildLayer);
        this.maxChildLayer = Math.max(highestLayer, this.maxChildLayer);
        this.hasLayerSpread = this.minChildLayer != this.maxChildLayer;
        this.drawLayer = Math.max(this.drawLayer, this.maxChildLayer);
    }

    public final void addChild(PhysicsObject child) {
        // Same layer bookkeeping as addChildren, for one child.
        this.minChildLayer = Math.min(child.drawLayer, this.minChildLayer);
        this.maxChildLayer = Math.max(child.drawLayer, this.maxChildLayer);
        this.hasLayerSpread = this.minChildLayer != this.maxChildLayer;
        this.children.add(child);
        this.drawLayer = Math.max(this.drawLayer, this.maxChildLayer);
    }

    public final void onContact(Contact contact, Body otherBody, short contactData, Fixture fixtureA, Fixture fixtureB, boolean isBodyA) {
        // Code 15 stops attached emission and removes the light and the explosion, but only for
        // objects that have attached effects.
        if (contactData == 15) {
            if (attachedEffects != null) {
                for (ParticleFx fx : attachedEffects) {
                    fx.stopEmission();
                }

                if (attachedLight != null) {
                    attachedLight.setActive(false);
                    attachedLight = null;
                }

                if (explodes) {
                    explodes = false;
                    explosionEffect = null;
                    destroyable = false;
                }
            }
        }

        // Joints react only to accepted codes and at most once per jointTime milliseconds.
        if (hasJoints) {
            boolean shouldToggle = false;
            if (!jointsAll) {
                if (jointWith != null) {
                    for (int value : jointWith) {
                        if (value == contactData) {
                            shouldToggle = true;
                            break;
                        }
                    }
                } else if (contactData == jointWithSingle) {
                    shouldToggle = true;
                }
            } else {
                shouldToggle = true;
            }

            if (shouldToggle && TimeUtils.millis() - jointLastToggle >= jointTime) {
                jointLastToggle = TimeUtils.millis();

                for (int i = 0; i < jointCount && i < joints.length; ++i) {
                    if (joints[i] != null) {
                        JointDef.JointType type = joints[i].getType();
                        int mode = jointModes[i];

                        // Mode 4 reverses the motor speed while jointCounter is below jointMax
                        // (always when jointMax < 1). Once the cap is reached, mode 4 falls
                        // through and does nothing.
                        if (mode == 4) {
                            if (jointCounter < jointMax || jointMax < 1) {
                                if (type == JointDef.JointType.PrismaticJoint) {
                                    PrismaticJoint joint = (PrismaticJoint) joints[i];
                                    joint.setMotorSpeed(-joint.getMotorSpeed());
                                } else if (type == JointDef.JointType.RevoluteJoint) {
                                    RevoluteJoint joint = (RevoluteJoint) joints[i];
                                    joint.setMotorSpeed(-joint.getMotorSpeed());
                                } else if (type == JointDef.JointType.WheelJoint) {
                                    WheelJoint joint = (WheelJoint) joints[i];
                                    joint.setMotorSpeed(-joint.getMotorSpeed());
                                }
                                continue;
                            }
                        }

                        // Mode 2 switches the motor on and mode 3 switches it off; other joint
                        // types are left alone.
                        if (mode == 2) {
                            if (type == JointDef.JointType.PrismaticJoint) {
                                ((PrismaticJoint) joints[i]).enableMotor(true);
                            } else if (type == JointDef.JointType.RevoluteJoint) {
                                ((RevoluteJoint) joints[i]).enableMotor(true);
                            } else if (type == JointDef.JointType.WheelJoint) {
                                ((WheelJoint) joints[i]).enableMotor(true);
                            }
                        } else if (mode == 3) {
                            if (type == JointDef.JointType.PrismaticJoint) {
                                ((PrismaticJoint) joints[i]).enableMotor(false);
                            } else if (type == JointDef.JointType.RevoluteJoint) {
                                ((RevoluteJoint) joints[i]).enableMotor(false);
                            } else if (type == JointDef.JointType.WheelJoint) {
                                ((WheelJoint) joints[i]).enableMotor(false);
                            }
                        }
                    }
                }

                // Counted once per accepted contact, not once per joint. Example: jointMax 3
                // allows three reversals.
                ++jointCounter;
            }
        }

        if (hasLights) {
            boolean shouldToggleLight = false;
            if (!lightsAll) {
                if (lightWith != null) {
                    for (int value : lightWith) {
                        if (value == contactData) {
                            shouldToggleLight = true;
                            break;
                        }
                    }
                } else if (contactData == lightWithSingle) {
                    shouldToggleLight = true;
                }
            } else {
                shouldToggleLight = true;
            }

            // The ambient level is set on every matching contact, even when the light toggle is
            // rate-limited.
            if (shouldToggleLight) {
                if (rayHandler != null) {
                    rayHandler.setAmbientLight(ambientLight);
                }

                if (TimeUtils.millis() - lightLastToggle >= lightTime) {
                    lightLastToggle = TimeUtils.millis();

                    for (int i = 0; i < lightCount && i < lights.length; ++i) {
                        Light light = lights[i];
                        if (light != null) {
                            int mode = lightModes[i];
                            // Mode 2 switches the light off, mode 1 on, and any other mode toggles
                            // it.
                            if (mode == 2) {
                                light.setActive(false);
                            } else if (mode == 1) {
                                light.setActive(true);
                            } else {
                                light.setActive(!light.isActive());
                            }
                        }
                    }
                }
            }
        }

        if (hasParticles) {
            boolean shouldToggleParticles = false;
            if (!particlesAll) {
                if (particleWith != null) {
                    for (int value : particleWith) {
                        if (value == contactData) {
                            shouldToggleParticles = true;
                            break;
                        }
                    }
                } else if (contactData == particleWithSingle) {
                    shouldToggleParticles = true;
                }
            } else {
                shouldToggleParticles = true;
            }

            if (shouldToggleParticles) {
                Vector2[] points = contact.getWorldManifold().getPoints();
                // Particles need at least one manifold point and are limited to one reaction per
                // particleTime milliseconds.
                if (points.length >= 1 && TimeUtils.millis() - particleLastTime >= particleTime) {
                    particleLastTime = TimeUtils.millis();

                    for (int i = 0; i < particleCount && i < particles.length; ++i) {
                        ParticleFx fx = particles[i];
                        if (fx == null) continue;

                        int mode = particleModes[i];
                        if (mode == 2) {
                            fx.stopEmission();
                        } else if (mode == 1) {
                            fx.start();
                        } else if (mode == 4) {
                            Vector2 position = tempVector;
                            position.set(points[0]);
                            if (isBodyA) {
                                PhysicsObject other = findByBody(otherBody);
                                if (other != null) {
                                    position.set(otherBody.getWorldPoint(other.localCenter));
                                } else {
                                    // A body without a PhysicsObject uses half its extents as a
                                    // local point.
                                    tempVector.set(Math.abs(PhysicsPool.getMinX(otherBody) - PhysicsPool.getMaxX(otherBody)) / 2f,
                                            Math.abs(PhysicsPool.getMinY(otherBody) - PhysicsPool.getMaxY(otherBody)) / 2f);
                                    position.set(otherBody.getWorldPoint(tempVector));
                                }
                            }

                            if (particles[i].isFinished()) {
                                particles[i].setPosition(position.x, position.y);
                                particles[i].start();
                            }
                        } else if (mode == 3) {
                            fx.restart();
                        } else if (mode != 5 && mode != 6) {
                            // Mode 7 spawns a copy only when this object is body B and the
                            // relative speed at the contact point reaches the minimum. Example:
                            // minimum 2 and speed 6 give scale 1.5, capped by particleMaxScale.
                            // Modes other than those handled here do nothing.
                            if (mode == 7) {
                                Vector2 point = points[0];
                                Vector2 velocity = body.getLinearVelocityFromWorldPoint(point);
                                Vector2 otherVelocity = otherBody.getLinearVelocityFromWorldPoint(point);
                                float speed = (float) Math.hypot(velocity.x - otherVelocity.x, velocity.y - otherVelocity.y);

                                if (!isBodyA) {
                                    float minVelocity = particleMinVelocity[i];
                                    if (speed >= minVelocity) {
                                        float scale = minVelocity > 0.0f ? Math.min(speed / minVelocity / 2.0f, particleMaxScale[i]) : 1.0f;

                                        if (sharedEffects == null) {
                                            sharedEffects = new Array<>();
                                        }

                                        ParticleFx particleFx = particles[i].copy();
                                        particleFx.setScaleFactor(scale);
                                        particleFx.setContinuous(false);
                                        particleFx.setPosition(point.x, point.y);
                                        particleFx.start();
                                        sharedEffects.add(particleFx);
                                    }
                                }
                            }
                        } else {
                            // Modes 5 and 6 spawn a one-shot copy at the other body's centre; mode
                            // 6 scales it by the larger of the other object's scales.
                            Vector2 position = tempVector;
                            PhysicsObject other = findByBody(otherBody);
                            if (other != null) {
                                position.set(otherBody.getWorldPoint(other.localCenter));
                            } else {
                                tempVector.set(Math.abs(PhysicsPool.getMinX(otherBody) - PhysicsPool.getMaxX(otherBody)) / 2f,
                                        Math.abs(PhysicsPool.getMinY(otherBody) - PhysicsPool.getMaxY(otherBody)) / 2f);
                                position.set(otherBody.getWorldPoint(tempVector));
                            }

                            if (sharedEffects == null) {
                                sharedEffects = new Array<>();
                            }

                            ParticleFx copy = particles[i].copy();
                            if (other != null && particleModes[i] == 6) {
                                copy.setScaleFactor(Math.max(other.scaleX, other.scaleY));
                            }

                            copy.setContinuous(false);
                            copy.setPosition(position.x, position.y);
                            copy.start();
                            sharedEffects.add(copy);
                        }
                    }
                }
            }
        }

        if (hasDestroyBodies) {
            boolean shouldDestroy = false;
            if (destroyWith != null) {
                for (int value : destroyWith) {
                    if (value == contactData) {
                        shouldDestroy = true;
                        break;
                    }
                }
            } else {
                shouldDestroy = true;
            }

            // Destroy targets react at most once per destroyTimeMs. Mode 2 stops the target, mode
            // 1 starts its destruction and mode 4 reverses its velocity.
            if (shouldDestroy && TimeUtils.millis() - destroyLastTime >= destroyTimeMs) {
                destroyLastTime = TimeUtils.millis();

                for (int i = 0; i < destroyTargets.length; ++i) {
                    PhysicsObject target = destroyTargets[i];
                    if (target != null) {
                        int mode = destroyModes[i];
                        if (mode == 2) {
                            target.body.setLinearVelocity(0, 0);
                        } else if (mode == 1) {
                            target.startDestroy();
                        } else if (mode == 4) {
                            tempVector.set(target.body.getLinearVelocity());
                            destroyTargets[i].body.setLinearVelocity(-tempVector.x, -tempVector.y);
                        }
                    }
                }
            }
        }

        if (waterMotion != null) {
            boolean shouldSetMotion = false;
            if (waterWith != null) {
                for (int value : waterWith) {
                    if (contactData == value) {
                        shouldSetMotion = true;
                        break;
                    }
                }
            } else {
                shouldSetMotion = true;
            }

            // Hands this object's stored speed and target to the linked rope on every matching
            // contact.
            if (shouldSetMotion) {
                waterMotion.setInput(waterSpeed, waterTarget);
            }
        }

        if (destroyable) {
            boolean shouldCheckVelocity = false;
            if (explodeWith != null) {
                for (int value : explodeWith) {
                    if (value == contactData) {
                        shouldCheckVelocity = true;
                        break;
                    }
                }
            } else {
                shouldCheckVelocity = true;
            }

            // As body B, the first collideIgnored contacts are skipped and later ones must reach
            // destroyVelocity. Example: collideIgnored 1 ignores the first contact, because the
            // counter below increments after this check; a speed of 5 against 4 then destroys. As
            // body A, any non-sensor fixture B triggers at once.
            if (shouldCheckVelocity) {
                if (!isBodyA) {
                    if (contactCount >= collideIgnored && !isTriggered) {
                        Vector2 point = contact.getWorldManifold().getPoints()[0];
                        Vector2 velA = contact.getFixtureA().getBody().getLinearVelocityFromWorldPoint(point);
                        Vector2 velB = contact.getFixtureB().getBody().getLinearVelocityFromWorldPoint(point);

                        float velocity = (float) Math.hypot(velA.x - velB.x, velA.y - velB.y);
                        if (velocity >= destroyVelocity) {
                            startDestroy();
                        }
                    }
                } else if (!fixtureB.isSensor() && !isTriggered) {
                    startDestroy();
                }
            }
        }

        if (destroyable && !isBodyA) {
            ++contactCount;
        }

        // Contacts with water are disabled so bodies pass through, and dynamic bodies are reported
        // to the rope, as body B with the manifold points. The last argument tells whether the
        // code is -50.
        if (waterSim != null) {
            contact.setEnabled(false);
            if (otherBody.getType() == BodyDef.BodyType.DynamicBody) {
                if (isBodyA) {
                    waterSim.onContact(fixtureA, fixtureB, contactData == -50);
                } else {
                    waterSim.onContactWithPoints(fixtureA, fixtureB, contact.getWorldManifold().getPoints(), contactData == -50);
                }
            }
        }

        // Impact sounds play only for this object as body B and skip chain fixtures of water.
        // Volume is the relative speed over soundMaxSpeed, clamped to 0.1..1 and silent below
        // speed 1; for example, 4 over 10 gives 0.4.
        if (!isBodyA) {
            boolean shouldPlaySound = false;
            if (impactSound != null) {
                if (soundWith != null && soundWith.length != 0) {
                    for (short value : soundWith) {
                        if (value == contactData) {
                            shouldPlaySound = true;
                            break;
                        }
                    }
                } else {
                    shouldPlaySound = true;
                }
            }

            if (shouldPlaySound && (waterSim == null || !(fixtureA.getShape() instanceof ChainShape))) {
                Vector2 point;
                float volume;
                if (!isBodyA && soundMaxSpeed != 0.0F) {
                    point = contact.getWorldManifold().getPoints()[0];
                    float velocity = contact.getFixtureA().getBody().getLinearVelocityFromWorldPoint(point)
                            .dst(contact.getFixtureB().getBody().getLinearVelocityFromWorldPoint(point));
                    volume = MathUtils.clamp(velocity / soundMaxSpeed, 0.1F, 1.0F);
                    if (velocity < 1.0F) {
                        volume = 0.0F;
                    }
                } else {
                    point = null;
                    volume = 1.0F;
                }

                if (volume != 0.0F) {
                    playSound(impactSound, volume, point, soundPeriod);
                }
            }
        }
    }

    public final void initWater(MapAssets.MapProps props) {
        // Turns an object with isWater into a water surface: zero-density fixtures get 0.9, the
        // body becomes kinematic and is culled like other bodies, and the rope is created once and
        // reset on later calls.
        MapProperties properties = this.properties;
        if (!MapPropertyUtils.getPropertyOr(properties, "isWater", false).booleanValue()) return;
        if (body == null) return;

        World world = body.getWorld();
        for (Fixture fixture : body.getFixtureList()) {
            if (fixture.getDensity() == 0.0f) {
                fixture.setDensity(0.9f);
            }
        }

        body.setType(BodyDef.BodyType.KinematicBody);
        alwaysSimulate = false;

        int surfacePoints = MapPropertyUtils.getPropertyOr(this.properties, "waterSurfacePoints", 40);
        float lowerFactor = MapPropertyUtils.getPropertyOr(this.properties, "waterLowerFactor", 0f);
        int ignorePoint = MapPropertyUtils.getPropertyOr(this.properties, "waterIgnorePoint", 2);
        float peakNo = MapPropertyUtils.getPropertyOr(this.properties, "waterPeakNo", 6.6666665f);
        float upLimit = MapPropertyUtils.getPropertyOr(this.properties, "waterUpLimit", 0.35f) * 0.85f;
        float downLimit = MapPropertyUtils.getPropertyOr(this.properties, "waterDownLimit", -0.4f) * 0.85f;
        float surfaceLower = MapPropertyUtils.getPropertyOr(this.properties, "waterSurfaceLower", 0.06f) * 0.85f;

        if (waterSim == null) {
            waterSim = new Rope(world, body, surfacePoints, ignorePoint, lowerFactor, peakNo, upLimit, downLimit, surfaceLower);
        } else {
            waterSim.reset();
        }

        float moveSpeed = MapPropertyUtils.getPropertyOr(this.properties, "moveSpeed", 0f) * 0.85f;
        float moveTarget = MapPropertyUtils.getPropertyOr(this.properties, "moveTarget", 0f) * 0.85f;
        // A rope that accepts a move input will move, so the cached worldPoint is no longer
        // reused.
        if (waterSim.applyInput(moveSpeed, moveTarget)) {
            staticBody = false;
        }

        // Each tuning value falls back to the rope's current value when its property is absent.
        waterSim.waterDrag = MapPropertyUtils.getPropertyOr(this.properties, "waterDrag", waterSim.waterDrag);
        waterSim.waterLift = MapPropertyUtils.getPropertyOr(this.properties, "waterLift", waterSim.waterLift);
        waterSim.waterLinearDrag = MapPropertyUtils.getPropertyOr(this.properties, "waterLinearDrag", waterSim.waterLinearDrag);
        waterSim.maxWaterDrag = MapPropertyUtils.getPropertyOr(this.properties, "maxWaterDrag", waterSim.maxWaterDrag);
        waterSim.maxWaterLift = MapPropertyUtils.getPropertyOr(this.properties, "maxWaterLift", waterSim.maxWaterLift);
        waterSim.maxWaterForceFactor = MapPropertyUtils.getPropertyOr(this.properties, "maxWaterForceFactor", waterSim.maxWaterForceFactor);
        waterSim.setStepLimit(MapPropertyUtils.getPropertyOr(this.properties, "waterSmoothFactor", 15f));
        waterSim.forceActiveMax = MapPropertyUtils.getPropertyOr(this.properties, "waterForceActiveMax", waterSim.forceActiveMax);
        waterSim.waveformFactor = MapPropertyUtils.getPropertyOr(this.properties, "waterWaveformFactor", waterSim.waveformFactor);

        // A named colour wins over the numeric property; the RGBA strings below then override
        // both.
        Color color = MapPropertyUtils.parseNamedColor(MapPropertyUtils.getPropertyOr(this.properties, "colorNameBottom", ""));
        if (color != null) {
            waterSim.colorBottom = color.toFloatBits();
        } else {
            waterSim.colorBottom = MapPropertyUtils.getPropertyOr(this.properties, "colorAtBottom", waterSim.colorBottom);
        }

        color = MapPropertyUtils.parseNamedColor(MapPropertyUtils.getPropertyOr(this.properties, "colorNameTop", ""));
        if (color != null) {
            waterSim.colorTop = color.toFloatBits();
        } else {
            waterSim.colorTop = MapPropertyUtils.getPropertyOr(this.properties, "colorAtTop", waterSim.colorTop);
        }

        // RGBA colours from the object's properties override the named and numeric colours set
        // above.
        String colorRGBAtop = MapPropertyUtils.getPropertyOr(objectProperties, "colorRGBAatTop", null);
        String colorRGBAbottom = MapPropertyUtils.getPropertyOr(objectProperties, "colorRGBAatBottom", null);
        color = MapPropertyUtils.parseRgbaColor(colorRGBAtop);

        if (color != null) {
            waterSim.colorTop = color.toFloatBits();
        }

        color = MapPropertyUtils.parseRgbaColor(colorRGBAbottom);
        if (color != null) {
            waterSim.colorBottom = color.toFloatBits();
        }

        waterSim.alphaBottom = MapPropertyUtils.getPropertyOr(this.properties, "colorAlphaAtBottom", waterSim.alphaBottom);
        waterSim.alphaTop = MapPropertyUtils.getPropertyOr(this.properties, "colorAlphaAtTop", waterSim.alphaTop);

        waterSim.waveAmplitude = MapPropertyUtils.getPropertyOr(this.properties, "waterWave", waterSim.waveAmplitude);
        // The wave amplitude is kept at 0.01 or above.
        if (waterSim.waveAmplitude < 0.01f) {
            waterSim.waveAmplitude = 0.01f;
        }

        waterSim.alphaChangeRate = MapPropertyUtils.getPropertyOr(this.properties, "waterAlphaChangeRate", waterSim.alphaChangeRate);

        waterSim.backgroundEnabled = MapPropertyUtils.getPropertyOr(this.properties, "waterBackground", waterSim.backgroundEnabled);
        waterSim.backgroundOffset = MapPropertyUtils.getPropertyOr(this.properties, "waterBkgOffset", waterSim.backgroundOffset);

        // Background colours fall back to the surface colours when no RGBA string is given.
        if (waterSim.backgroundEnabled) {
            colorRGBAtop = MapPropertyUtils.getPropertyOr(objectProperties, "colorRGBAatTopBkg", null);
            colorRGBAbottom = MapPropertyUtils.getPropertyOr(objectProperties, "colorRGBAatBottomBkg", null);
            color = MapPropertyUtils.parseRgbaColor(colorRGBAtop);

            if (color != null) {
                waterSim.backgroundTop = color.toFloatBits();
            } else {
                waterSim.backgroundTop = waterSim.colorTop;
            }

            color = MapPropertyUtils.parseRgbaColor(colorRGBAbottom);
            if (color != null) {
                waterSim.backgroundBottom = color.toFloatBits();
            } else {
                waterSim.backgroundBottom = waterSim.colorBottom;
            }
        }

        // Built once for all ropes. The vertex shader scales the vertex colour by the per-vertex
        // attribute s, and the fragment shader clips below bottomPosition. Compile errors are
        // logged but the shader is still stored.
        if (waterShader == null) {
            ShaderProgram.pedantic = false;

            String vertexShader = "attribute vec4 vertex_positions;\nattribute vec4 quad_colors;\nattribute float s;\nuniform mat4 u_projTrans;\nuniform float bottomPosition;\nvarying float bottom;\nvarying vec4 v_color;\nvarying vec3 v_position;\nvoid main()\n{\n   v_position = vertex_positions.xyz;\n bottom = bottomPosition;\n   v_color = s * quad_colors;\n   gl_Position =  u_projTrans * vertex_positions;\n}\n";

            String fragmentShader = "#ifdef GL_ES\nprecision lowp float;\n#define MED mediump\n#else\n#define MED \n#endif\nvarying vec4 v_color;\nvarying vec3 v_position;\nvarying float bottom;\nvoid main()\n{\n if (v_position[1] >= bottom) \n   gl_FragColor = (v_color);\n  else gl_FragColor = vec4(0,0,0,0);\n}";

            ShaderProgram shader = new ShaderProgram(vertexShader, fragmentShader);
            if (!shader.isCompiled()) {
                Gdx.app.log("ERROR", shader.getLog());
                System.out.println("ERROR " + shader.getLog());
            }

            waterShader = shader;
        }
    }

    public final void onWaterContact(Body otherBody, Fixture fixtureA, Fixture fixtureB) {
        // Ends the rope's contact only for dynamic bodies, matching the bodies reported in
        // onContact.
        if (otherBody.getType() == BodyDef.BodyType.DynamicBody && waterSim != null) {
            waterSim.endContact(fixtureA, fixtureB);
        }
    }

    public final void expandBounds(float otherX, float otherY, float width, float height) {
        // Groups only. Grows the group's box to cover a circle of radius hypot(width, height)
        // around the other point. Example: centre (0,0) radius 1 and other (3,0) with 3x4 give box
        // -2..8 by -5..5, centre (3,0) and radius 5. The radius comes from the horizontal span
        // only.
        if (children == null) return;

        float extent = (float) Math.hypot(width, height);
        float minX = worldCenter.x - radius;
        float minY = worldCenter.y - radius;
        float maxX = worldCenter.x + radius;
        float maxY = worldCenter.y + radius;

        if (otherX - extent < minX) minX = otherX - extent;
        if (otherY - extent < minY) minY = otherY - extent;
        if (otherX + extent > maxX) maxX = otherX + extent;
        if (otherY + extent > maxY) maxY = otherY + extent;

        float centerX = (minX + maxX) / 2f;
        float centerY = (minY + maxY) / 2f;

        radius = (maxX - minX) / 2f;

        worldPoint.set(centerX, centerY);
        worldCenter.set(centerX, centerY);
    }


    public final TextureRegion randomTile(Random rand) {
        // Picks a random frame of an animated dust tile, or returns the static dust region, which
        // is null when dust is off.
        if (dustTile != null) {
            StaticTiledMapTile[] tiles = dustTile.getFrameTiles();
            int index = rand.nextInt(tiles.length);
            index = MathUtils.clamp(index, 0, tiles.length - 1);
            return tiles[index].getTextureRegion();
        } else {
            return dustRegion;
        }
    }

    public final void reset() {
        // Restores per-level state. Attached effects and the light are dropped, so createParticle
        // and setAttachedLight must run again; the destroy countdown and contact count are reset;
        // and the body returns to its initial active and awake state.
        if (attachedEffects != null) attachedEffects.clear();
        if (attachPoints != null) attachPoints.clear();
        if (attachFlip != null) attachFlip.clear();
        if (attachAwake != null) attachAwake.clear();

        attachedEffects = null;
        attachedLight = null;
        isDestroyed = false;

        if (destroyable) {
            isDestroyed = false;
            destroyTimeLeft = destroyTimer = destroyTime;
            isTriggered = false;
            contactCount = 0;

            if (body != null) {
                body.setActive(initialActive);
                body.setAwake(initialAwake);
            }
        }

        removedCount = 0;

        if (body != null) {
            body.setActive(initialActive);
            body.setAwake(initialAwake);
        }
    }

    public static void register(PhysicsObject obj) {
        // resetAll and findParent see only registered objects.
        allObjects.add(obj);
    }

    public static void clearRegistry() {
        allObjects.clear();
    }

    public static PhysicsObject findByBody(Body body) {
        // Returns null for a null body and for bodies whose user data is not a PhysicsObject.
        if (body == null) return null;
        return objectConverter.convert(body.getUserData());
    }

    public final Body getBody() {
        return body;
    }

    /**
     * Null for objects that are not groups.
     */
    public final Array<PhysicsObject> getChildren() {
        return children;
    }

    /**
     * Returns the live vector, which collectRenderable overwrites each frame for moving bodies.
     */
    public final Vector2 getWorldPoint() {
        return worldPoint;
    }

    public final Vector2 getLocalCenter() {
        return localCenter;
    }

    public final String getName() {
        return name;
    }

    public final MapProperties getProperties() {
        return properties;
    }

    public final void disableContact(Contact contact) {
        // Water objects disable their contacts so that bodies pass through the surface.
        if (waterSim != null) {
            contact.setEnabled(false);
        }
    }

    public final void setAttachedLight(Light light) {
        // The light is switched on and off by syncAttachments and sleepAttached, and it is dropped
        // by reset and by contact code 15.
        attachedLight = light;
    }
}
