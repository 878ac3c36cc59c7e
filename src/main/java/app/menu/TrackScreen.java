/*
 * Runs one race from map loading to result. The constructor and startRace load the racer and stage
 * maps into a fresh Box2D world and apply the bike upgrades. Each frame, updateFrame runs the fade
 * and pause keys and calls ride only while riding; ride reads controls, steps the world and acts
 * on the pending flags that the contact callbacks set during the step. renderFrame then draws the
 * world, the dust, the lights, the overlay and the scene widgets. Buttons reach handleAction,
 * which switches between the hud, pause and complete scenes, restarts or advances the stage, or
 * sets the flags that ask to leave for a menu.
 */
package app.menu;

import android.content.Context;
import app.spine.ButtonListener;
import app.spine.SpineWidget;
import box2dLight.RayHandler;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.joints.WheelJoint;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.branora.mxmotocross.MainActivity;
import com.branora.mxmotocross.Outbox;
import com.branora.resource.BaseScreen;
import com.branora.resource.FloatingText;
import com.branora.resource.FontRenderer;
import com.branora.resource.GameSetting;
import com.branora.resource.Localizer;
import com.esotericsoftware.spine.Slot;
import game.physics.GameListener;
import game.physics.LevelWorld;
import game.physics.ParticleFx;
import game.physics.PhysicsObject;
import game.physics.ScaledTiledMapRenderer;
import game.physics.ThrottledSound;
import net.dermetfan.gdx.physics.box2d.Breakable;
import platform.ActivityHost;
import util.AssetChecker;

import java.util.Iterator;

/**
 * The race: builds the stage and the chosen bike from their maps, rides them in a Box2D world,
 * counts tricks, keeps the results and shows the race scenes (riding, pause, stage complete).
 */
public final class TrackScreen extends BaseScreen implements GameListener, ContactListener {

    /** Race menu states: riding with the HUD, paused, stage complete. */
    static final int RIDING = 1;
    static final int PAUSED = 2;
    static final int COMPLETE = 5;

    /** Keys of the window: throttle, brake, lean back, lean forward, pause. */
    static final int[] GAS_KEYS = {Input.Keys.UP, Input.Keys.W};
    static final int[] BRAKE_KEYS = {Input.Keys.DOWN, Input.Keys.S};
    static final int[] LEAN_BACK_KEYS = {Input.Keys.LEFT, Input.Keys.A};
    static final int[] LEAN_FORWARD_KEYS = {Input.Keys.RIGHT, Input.Keys.D};

    /** Seconds from a crash to the restart of the stage, and from the finish to the end task. */
    static final float CRASH_DELAY = 2f;
    static final float FINISH_DELAY = 1f;
    /** Metres below the world origin where a bike that fell off the track counts as crashed. */
    static final float FALL_LIMIT = -3f;
    /** Visible height of the world in metres. */
    static final float VIEW_HEIGHT = 9f;

    /**
     * Checked for null before use. When it is set, it must also be an Android Context, and a
     * MainActivity for notifyHost, because those methods cast it.
     */
    ActivityHost host;
    GameSetting settings;
    Localizer localizer;
    Sound clickSound;
    float masterVolume;
    /**
     * Holds RIDING, PAUSED or COMPLETE and is set only by enterState. updateFrame runs ride only
     * in RIDING, so a pause freezes the world.
     */
    int menuState;
    /**
     * enterState refills bikeLabel and bestLabel on each pause. ride refreshes speedText with the
     * race time on every riding frame.
     */
    String bikeLabel = "";
    String bestLabel = "";
    String speedText = "";
    boolean completedFlag;
    boolean completedTextShown;

    private World world;
    private LevelWorld level = new LevelWorld();
    private Breakable.Manager breakables;
    private TiledMap stageMap;
    private String stagePath;
    private TiledMap racerMap;
    private ScaledTiledMapRenderer tiles;
    private final OrthographicCamera camera = new OrthographicCamera();
    private final OrthographicCamera screenCamera = new OrthographicCamera();
    private Body frame, rider, rearWheel, frontWheel, finishLine;
    private WheelJoint rearJoint, frontJoint;
    /**
     * Counts the non-sensor fixtures off the bike that each wheel touches, kept by touch(). Above
     * zero means the wheel is on the ground.
     */
    private int rearContacts, frontContacts;
    /**
     * The pending flags are set from contact callbacks, which run inside world.step. ride acts on
     * them after the step, since Box2D locks the world against destroying joints during its
     * callbacks.
     */
    private boolean crashed, finished, crashPending, finishPending;
    /**
     * raceTime counts real seconds while riding and neither crashed nor finished. elapsed drives
     * water and object animation. startX is the frame's start x, from which finish() measures the
     * distance ridden.
     */
    private float raceTime, crashTime, elapsed, startX, parTime, shakeTime;
    /**
     * The physics step is delta divided by slowFactor, so a factor of 2 runs the world at half
     * speed until slowTime, which counts down in real seconds, runs out.
     */
    private float slowTime, slowFactor = 1f;
    /**
     * shownFlips is the flip total already announced, so each frame in which the total grows pops
     * one FLIP text.
     */
    private int coins, shownFlips;
    private final BikeTuning tuning = BikeTuning.getInstance();

    private final ButtonListener scenes = new RaceInputListener(this);
    private final RaceTextProvider texts = new RaceTextProvider(this);
    /**
     * Widgets are keyed by asset path, so scenes are built once and reused across menu states and
     * restarts.
     */
    private final ObjectMap<String, SpineWidget> sceneCache = new ObjectMap<String, SpineWidget>();
    private final InputMultiplexer inputMux = new InputMultiplexer();
    private TextureAtlas hudAtlas;
    private AtlasLoaderC attachmentLoader;
    private final ObjectMap<String, ThrottledSound> sounds = new ObjectMap<String, ThrottledSound>();
    /**
     * -1 means no engine loop is playing; updateEngine starts one and stopEngine resets the id.
     */
    private long engineId = -1;
    private final Array<FloatingText> floatingTexts = new Array<FloatingText>();
    private final Array<DustGrain> dust = new Array<DustGrain>();

    /**
     * A 1x1 white texture, tinted black and stretched over the screen to draw the fade overlay.
     */
    private Texture white;
    /**
     * fadeAlpha is the overlay's current opacity. It moves from fadeFrom to fadeTarget over
     * fadeLength seconds, and fadeDone runs once when the fade ends.
     */
    private float fadeAlpha = 1f, fadeFrom = 1f, fadeTarget, fadeLength = 0.5f, fadeElapsed;
    private Runnable fadeDone;

    /**
     * leave() sets these three, and isLoadFinished, getLoadStage and isModal report them.
     */
    private boolean loadFinished;
    private int loadStage;
    private boolean modal;

    /**
     * The upgrade levels are copied into the tuning before startRace reads them for springs and
     * grip. stage.clear() drops earlier actors, and catching Back delivers that key to
     * updateFrame, where it toggles pause, instead of leaving the app.
     */
    public TrackScreen(ActivityHost host, SpriteBatch batch, Stage stage) {
        this.host = host;
        this.batch = batch;
        this.stage = stage;
        settings = GameSetting.getInstance();
        localizer = Localizer.getInstance();
        masterVolume = settings.getSoundVolume();
        clickSound = (Sound) load(Sound.class, "data/audio/ui/click.mp3");
        hudAtlas = (TextureAtlas) load(TextureAtlas.class, MainGame.assetPath + "racerhud/hud.atlas");
        attachmentLoader = new AtlasLoaderC(hudAtlas);
        tuning.setEngine(settings.getCurrentEngineLevel());
        tuning.setHandle(settings.getCurrentHandleLevel());
        tuning.setTire(settings.getCurrentTiresLevel());
        tuning.setSuspension(settings.getCurrentSuspensionLevel());
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        white = new Texture(pixmap);
        pixmap.dispose();
        stage.clear();
        Gdx.input.setCatchBackKey(true);
        startRace();
        enterState(RIDING);
    }

    /** Builds the world of the current stage with the chosen bike on its start. */
    private void startRace() {
        // Stops the engine sound and releases the old objects and world before the new world is
        // built.
        clearWorld();
        // The previous stage's map is released when the next stage follows it.
        if (stagePath != null && !stagePath.equals(LevelManager.currentMapPath)) {
            unload(TiledMap.class, stagePath);
        }
        stagePath = LevelManager.currentMapPath;
        // Reloading a map that is already loaded is how a restart on the same stage reuses it.
        racerMap = (TiledMap) load(TiledMap.class, LevelManager.racerPath);
        stageMap = (TiledMap) load(TiledMap.class, stagePath);
        // Gravity pulls 10 m/s² downward, and resting bodies may sleep.
        world = new World(new Vector2(0f, -10f), true);
        world.setContactListener(this);
        breakables = new Breakable.Manager();
        // Both calls clear the level state of the last race before the two maps are read into the
        // new world.
        level.reset();
        level.resetUnitScale();
        // Objects ask this screen for their sounds while the maps are loaded.
        PhysicsObject.eventListener = this;
        // The racer first: each load sets the level's light switch from its own map (useBox2DLight).
        level.load(world, racerMap);
        level.load(world, stageMap);
        // The racer map must define these bodies and both wheel joints, since the setup below uses
        // them without null checks.
        ObjectMap<String, Body> bodies = level.getBodies();
        frame = bodies.get("frame");
        rider = bodies.get("rider");
        rearWheel = bodies.get("wheel_back");
        frontWheel = bodies.get("wheel_front");
        finishLine = bodies.get("finish");
        rearJoint = (WheelJoint) level.getJoints().get("joint_back");
        frontJoint = (WheelJoint) level.getJoints().get("joint_front");
        // Upgrades: suspension springs, tire grip; engine and handle act while riding.
        for (WheelJoint joint : new WheelJoint[]{rearJoint, frontJoint}) {
            // With springStiffness 2 and springDamping 3, each wheel joint gets a spring frequency
            // of 3 Hz and a damping ratio of 0.6.
            joint.setSpringFrequencyHz(tuning.springStiffness + 1f);
            joint.setSpringDampingRatio(tuning.springDamping / 5f);
        }
        for (Body wheel : new Body[]{rearWheel, frontWheel}) {
            for (Fixture fixture : wheel.getFixtureList()) {
                // Grip rises with the tire upgrade: tireBite 0 gives friction 0.8 and tireBite 1
                // gives 1.2.
                fixture.setFriction(0.8f + tuning.tireBite * 0.4f);
            }
        }
        Object par = stageMap.getProperties().get("parTime");
        // A stage map without a parTime property gets 30 seconds for the star rating.
        parTime = par == null ? 30f : Float.parseFloat(par.toString());
        // The renderer is bound to one map, so it is disposed and rebuilt for every race.
        if (tiles != null) {
            tiles.dispose();
        }
        tiles = new ScaledTiledMapRenderer(stageMap, level.getUnitScale());
        // Every per-race counter and flag returns to its start value, so a restart after a crash
        // or finish begins clean.
        TrickCount.reset();
        rearContacts = frontContacts = 0;
        crashed = finished = crashPending = finishPending = false;
        completedFlag = completedTextShown = false;
        raceTime = crashTime = slowTime = shakeTime = 0f;
        slowFactor = 1f;
        coins = shownFlips = 0;
        startX = frame.getPosition().x;
        speedText = AssetChecker.formatTime(0f);
        floatingTexts.clear();
        dust.clear();
        camera.position.set(frame.getPosition().x, frame.getPosition().y, 0f);
        // Fades the overlay from its current opacity to clear over half a second. On the first
        // race, fadeAlpha starts at 1, so the stage fades in from black.
        fadeTo(true, false, null, 500L);
    }

    private void clearWorld() {
        // Stopping the engine first ends its loop before the objects that own the sounds are
        // disposed.
        stopEngine();
        PhysicsObject.disposeAll();
        if (world != null) {
            level.reset();
            world.dispose();
            world = null;
        }
    }

    /** Shows the scenes of a race menu state and routes input to them. */
    private void enterState(int state) {
        // Switches the scene set and routes input to it. Entering PAUSED also fills the pause
        // labels and silences the engine.
        menuState = state;
        if (state == PAUSED) {
            // With bike type 0 at 40%, the label reads the localized "Bike" followed by " 1
            // (40%)". A stored best time of 0 or less shows "-".
            bikeLabel = localizer.get("Bike") + " " + (settings.getBikeType() + 1) + " (" + settings.getCurrentBikeProgressPercent() + "%)";
            float best = settings.getTerrainResultTime(LevelManager.currentMap, LevelManager.currentStage);
            bestLabel = localizer.get("Best: ") + (best > 0f ? AssetChecker.formatTime(best) : "-");
            stopEngine();
        }
        scenes.clear();
        // One widget per atlas suffix is tried, with paths built from the state's scene name and
        // the suffix.
        for (int index = 0; index < SpineWidget.atlasSuffixes.length; index++) {
            String suffix = SpineWidget.atlasSuffixes[index];
            String assetPath = "data/menu/" + sceneName(state) + suffix + ".bin";
            SpineWidget widget = sceneCache.get(assetPath);
            if (widget == null) {
                // A suffix whose file is missing is skipped and not cached, so the check repeats
                // on each visit.
                if (!AssetChecker.exists(assetPath)) {
                    continue;
                }
                // The two flags come from the suffix: the first is true when it contains "_C" or
                // lacks "_Bg", the second when it lacks "_Bg".
                widget = new SpineWidget(texts, hudAtlas, attachmentLoader, assetPath, 1024f, 614f,
                        suffix.contains("_C") || !suffix.contains("_Bg"), !suffix.contains("_Bg"),
                        SpineWidget.slotAnchors[index]);
                sceneCache.put(assetPath, widget);
            }
            // Cached widgets are reset so they start fresh on every visit.
            widget.reset();
            widget.setCallback(texts);
            scenes.add(widget);
        }
        // The scene widgets come before the stage, so they see each touch and key first.
        inputMux.clear();
        inputMux.addProcessor(scenes);
        inputMux.addProcessor(stage);
        Gdx.input.setInputProcessor(inputMux);
    }

    static String sceneName(int state) {
        // Any state other than PAUSED or COMPLETE uses the racehud scenes.
        return state == PAUSED ? "racepause" : state == COMPLETE ? "racecomplete" : "racehud";
    }

    /** A race-menu button was released. */
    void handleAction(String id) {
        // Ids match without regard to case, and unknown ids do nothing. A pause after the finish
        // is ignored, so the complete scene is kept.
        if ("pause".equalsIgnoreCase(id)) {
            if (menuState == RIDING && !finished) {
                enterState(PAUSED);
            }
        } else if ("resume".equalsIgnoreCase(id)) {
            enterState(RIDING);
        } else if ("restart".equalsIgnoreCase(id)) {
            if (menuState == COMPLETE) {
                // From the complete scene the rebuild is posted to run later on the render thread;
                // elsewhere the race is rebuilt at once.
                Gdx.app.postRunnable(new RaceRestartRunnable(this));
            } else {
                startRace();
                enterState(RIDING);
            }
        } else if ("next".equalsIgnoreCase(id)) {
            // The stage advances before the rebuild is posted, so startRace loads the next stage.
            LevelManager.advanceStage();
            Gdx.app.postRunnable(new RaceRestartRunnable(this));
        } else if ("menu".equalsIgnoreCase(id)) {
            // Menu state 7 is the stages menu in MenuIds, giving load stage 6. Upgrade (5) and
            // options (3) are modal and give load stages 4 and 2.
            leave(7, false);
        } else if ("upgrade".equalsIgnoreCase(id)) {
            leave(5, true);
        } else if ("options".equalsIgnoreCase(id)) {
            leave(3, true);
        }
    }

    /** Hands over to a menu state; modal menus lead back to the race. */
    private void leave(int menu, boolean backToRace) {
        loadStage = MenuIds.loadStage(menu);
        modal = backToRace;
        loadFinished = true;
    }

    static void switchToComplete(TrackScreen screen) {
        screen.enterState(COMPLETE);
    }

    /** Rebuilds the race on the current stage (the same one, or the next after advanceStage). */
    static void resumeAfterCompletion(TrackScreen screen) {
        screen.startRace();
        screen.enterState(RIDING);
    }

    void notifyHost() {
        // Called only when a host exists, which must then be a MainActivity.
        if (host != null) {
            ((MainActivity) host).onMenuLoaded();
        }
    }

    /**
     * Fades the black overlay: to clear when toClear, else to half dark (dimOnly) or full dark,
     * over ms milliseconds; then runs whenDone on the render thread.
     */
    void fadeTo(boolean toClear, boolean dimOnly, Runnable whenDone, long ms) {
        // Starts from the current opacity, so a fade that interrupts another continues smoothly
        // without a jump.
        fadeFrom = fadeAlpha;
        fadeTarget = toClear ? 0f : dimOnly ? 0.5f : 1f;
        // ms 500 gives 0.5 s. ms 0 is raised to 0.001 s, which avoids a division by zero and
        // finishes the fade on the next frame.
        fadeLength = Math.max(ms / 1000f, 0.001f);
        fadeElapsed = 0f;
        fadeDone = whenDone;
    }

    @Override
    public void updateFrame(float delta) {
        // elapsed and the fade run in every state. The physics advance only while riding, and
        // widgets animate in every state.
        elapsed += delta;
        fadeElapsed += delta;
        fadeAlpha = MathUtils.lerp(fadeFrom, fadeTarget, Math.min(fadeElapsed / fadeLength, 1f));
        // fadeDone is cleared before it runs, so a callback that starts a new fade keeps its own
        // fadeDone.
        if (fadeElapsed >= fadeLength && fadeDone != null) {
            Runnable done = fadeDone;
            fadeDone = null;
            done.run();
        }
        // Escape, Back or P pauses while riding and resumes while paused. In the complete scene
        // these keys do nothing.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || Gdx.input.isKeyJustPressed(Input.Keys.BACK)
                || Gdx.input.isKeyJustPressed(Input.Keys.P)) {
            if (menuState == RIDING) {
                handleAction("pause");
            } else if (menuState == PAUSED) {
                handleAction("resume");
            }
        }
        if (menuState == RIDING) {
            ride(delta);
        }
        for (Iterator<SpineWidget> iterator = scenes.getWidgets().iterator(); iterator.hasNext(); ) {
            iterator.next().update(delta);
        }
    }

    /** One step of the race: controls, physics, tricks, finish and crash. */
    private void ride(float delta) {
        // Controls stay off after a crash or the finish, so drive() then coasts the bike.
        boolean gas = false, brake = false;
        float lean = 0f;
        if (!crashed && !finished) {
            gas = anyKey(GAS_KEYS) || buttonHeld("gas");
            brake = anyKey(BRAKE_KEYS) || buttonHeld("brake");
            // Control mode 2 is tilt. With adjust 0 and sensitivity 5, an accelerometer reading of
            // 0.5 leans 0.5, and readings beyond ±1 are clamped.
            if (settings.getControlMode() == 2) {
                // Tilt control: the accelerometer leans the bike, the buttons give gas and brake.
                lean = MathUtils.clamp((Gdx.input.getAccelerometerY() + settings.getAccelerometerAdjust())
                        * settings.getAccelerometerSensitivity() / 5f, -1f, 1f);
            }
            // Keys or held lean buttons override tilt, and forward wins when both are held.
            if (anyKey(LEAN_BACK_KEYS) || buttonHeld("leanback")) lean = -1f;
            if (anyKey(LEAN_FORWARD_KEYS) || buttonHeld("leanfwd")) lean = 1f;
        }
        drive(gas, brake, lean);

        // In slow motion the world advances less per frame: delta 1/60 with factor 2 gives a 1/120
        // s step.
        float step = delta / slowFactor;
        float viewLeft = camera.position.x - camera.viewportWidth;
        float viewRight = camera.position.x + camera.viewportWidth;
        // Whatever collectRenderable returns for the area around the view is added to the race's
        // coins.
        coins += PhysicsObject.collectRenderable(viewLeft - 10f, camera.position.y - camera.viewportHeight * 2f, viewRight + 10f,
                viewLeft, camera.position.y - camera.viewportHeight, viewRight, camera.position.y + camera.viewportHeight, step);
        // Steps of at most a 60th of a second keep the bike steady at low frame rates.
        int substeps = Math.max(1, MathUtils.ceil(step * 60f - 0.01f));
        // A 1/30 s step gives ceil(1.99) = 2 substeps of 1/60 s. A 1/60 s step gives 1 substep.
        for (int i = 0; i < substeps; i++) {
            world.step(step / substeps, 8, 3);
        }
        // Breakable strain is checked once per frame, after all substeps, with the length of one
        // substep.
        breakables.strain(world, step / substeps);
        breakables.destroy();
        PhysicsObject.updateAll(step);
        // Each wheel can throw dust only while its contact count shows it is on the ground.
        kickDust(rearWheel, rearContacts > 0);
        kickDust(frontWheel, frontContacts > 0);
        // The loop runs backwards so removing a dead grain does not skip the next one.
        for (int i = dust.size - 1; i >= 0; i--) {
            if (!dust.get(i).move(step)) dust.removeIndex(i);
        }
        if (slowTime > 0f) {
            slowTime -= delta;
            if (slowTime <= 0f) slowFactor = 1f;
        }
        // After a crash or finish, the race time, tricks and finish and crash checks stop. A crash
        // restarts the stage after CRASH_DELAY seconds.
        if (!crashed && !finished) {
            raceTime += delta;
            speedText = AssetChecker.formatTime(raceTime);
            TrickCount.count(step, rearContacts > 0, frontContacts > 0, frame.getAngle());
            if (TrickCount.frontFlips + TrickCount.backFlips > shownFlips) {
                shownFlips = TrickCount.frontFlips + TrickCount.backFlips;
                popText(localizer.get("FLIP!"), Color.YELLOW);
            }
            // The finish is checked before a crash, so reaching the line in the same step as a hit
            // still counts as finished. Falling below FALL_LIMIT also crashes.
            if (finishPending) {
                finish();
            } else if (crashPending || frame.getPosition().y < FALL_LIMIT) {
                crash();
            }
        } else if (crashed) {
            crashTime += delta;
            if (crashTime > CRASH_DELAY) {
                startRace();
            }
        }
        // With a 16 m wide view the camera aims 3.2 m ahead of the frame. At 60 fps it closes 1/15
        // of the gap per frame horizontally and 1/20 vertically.
        float lookAhead = camera.viewportWidth * 0.2f;
        camera.position.x = MathUtils.lerp(camera.position.x, frame.getPosition().x + lookAhead, Math.min(1f, delta * 4f));
        camera.position.y = MathUtils.lerp(camera.position.y, frame.getPosition().y + 1f, Math.min(1f, delta * 3f));
        // The view keeps within the stage: right of its start, above its bottom.
        camera.position.x = Math.max(camera.position.x, camera.viewportWidth / 2f);
        camera.position.y = Math.max(camera.position.y, camera.viewportHeight / 2f);
        // After a hit in view, the camera jitters up to 0.1 m on each axis for 0.3 s.
        if (shakeTime > 0f) {
            shakeTime -= delta;
            camera.position.add(MathUtils.random(-0.1f, 0.1f), MathUtils.random(-0.1f, 0.1f), 0f);
        }
        updateEngine(gas);
    }

    /** Engine on the rear wheel, brakes on both, lean by torque on the frame; upgrades set the strength. */
    private void drive(boolean gas, boolean brake, float lean) {
        // The motor speed is negative, which in Box2D spins the wheel clockwise. With gas, only
        // the rear wheel is driven and the front wheel rolls freely.
        if (gas) {
            rearJoint.setMotorSpeed(-tuning.engineRedline * 4f);
            rearJoint.setMaxMotorTorque(tuning.engineTorque * 1.2f);
            frontJoint.setMaxMotorTorque(0f);
        } else if (brake) {
            rearJoint.setMotorSpeed(0f);
            frontJoint.setMotorSpeed(0f);
            rearJoint.setMaxMotorTorque(6f);
            frontJoint.setMaxMotorTorque(6f);
        } else {
            rearJoint.setMotorSpeed(0f);
            // Coasting holds the rear wheel toward zero spin with a small torque of engineDrag
            // times 0.02, which slows the bike like engine braking.
            rearJoint.setMaxMotorTorque(tuning.engineDrag * 0.02f);
            frontJoint.setMaxMotorTorque(0f);
        }
        if (lean != 0f) {
            // Lean -1 (back) gives a positive torque, which turns the frame counter-clockwise in
            // Box2D. A higher handle upgrade turns it harder.
            frame.applyTorque(-lean * tuning.handleStiffness * 5f, true);
        }
        // Angular damping is set every frame from the handle upgrade, so the frame's spin settles
        // faster with more damping.
        frame.setAngularDamping(tuning.handleDamping * 0.1f);
    }

    /** A wheel that spins on the ground throws dust back, as its racer map sets it (dustEnable, dustRegion). */
    private void kickDust(Body wheel, boolean onGround) {
        // Nothing is thrown for a wheel without a physics object, with dust turned off, or off the
        // ground.
        PhysicsObject wheelObject = PhysicsObject.findByBody(wheel);
        if (wheelObject == null || !wheelObject.hasDust || !onGround) return;
        float radius = wheel.getFixtureList().first().getShape().getRadius();
        // The rim speed is angular velocity times radius: -20 rad/s on a 0.4 m wheel gives -8 m/s.
        float spin = wheel.getAngularVelocity() * radius;
        int live = 0;
        for (DustGrain grain : dust) {
            if (grain.source == wheelObject) live++;
        }
        // Slow spins and wheels that already have dustMax live grains emit nothing this frame.
        if (Math.abs(spin) < wheelObject.dustThreshold || live >= wheelObject.dustMax) return;
        // With rim speed 8 and dustMaxSpeed 5, a grain leaves at between 1.5 and 5 m/s, 15° to 60°
        // above the horizontal.
        float speed = Math.min(Math.abs(spin), wheelObject.dustMaxSpeed) * MathUtils.random(0.3f, 1f);
        float angle = MathUtils.random(15f, 60f) * MathUtils.degreesToRadians;
        // Grains start at the bottom of the wheel. Their horizontal direction follows the sign of
        // the spin, so a wheel rolling right throws them left.
        dust.add(new DustGrain(wheelObject, wheel.getWorldCenter().x, wheel.getWorldCenter().y - radius,
                Math.signum(spin) * speed * MathUtils.cos(angle), speed * MathUtils.sin(angle)));
    }

    /** One grain of wheel dust: it flies, slows, falls by the wheel's dust gravity and fades over its live time. */
    private static final class DustGrain {
        /**
         * Size and tile are picked once at birth, while the rest of the behavior is read from the
         * source object each frame.
         */
        final PhysicsObject source;
        final TextureRegion region;
        final float size;
        float x, y, vx, vy, age;

        DustGrain(PhysicsObject source, float x, float y, float vx, float vy) {
            this.source = source;
            region = source.randomTile(MathUtils.random);
            size = MathUtils.random(source.dustSizeMin, source.dustSizeMax);
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
        }

        /** False once the grain has lived out its time. */
        boolean move(float delta) {
            // Gravity is added before damping. The damping factor is clamped at zero, so a large
            // dustDamping times delta stops the grain rather than reversing it.
            age += delta;
            vy += source.dustGravity * delta;
            float damping = Math.max(0f, 1f - source.dustDamping * delta);
            vx *= damping;
            vy *= damping;
            x += vx * delta;
            y += vy * delta;
            return age < source.dustLiveTime;
        }

        void draw(SpriteBatch batch) {
            // life runs from 0 at birth to 1 at the end of dustLiveTime. Opacity falls linearly
            // from alphaMax to 0 over that span.
            float life = age / source.dustLiveTime;
            // Smoke swells as it fades; dust keeps its size.
            float drawn = size * (source.dustIsSmoke ? 1f + source.dustSizeFactor * life : 1f);
            batch.setColor(1f, 1f, 1f, source.alphaMax * (1f - life));
            batch.draw(region, x - drawn / 2f, y - drawn / 2f, drawn, drawn);
        }
    }

    private static boolean anyKey(int[] keys) {
        for (int key : keys) {
            if (Gdx.input.isKeyPressed(key)) return true;
        }
        return false;
    }

    /** Whether a finger or the mouse holds the HUD button of that name. */
    private boolean buttonHeld(String name) {
        // Up to five pointers are checked. A pointer counts if any active scene widget has a slot
        // under it whose actor has that name.
        for (int pointer = 0; pointer < 5; pointer++) {
            if (!Gdx.input.isTouched(pointer)) continue;
            for (Iterator<SpineWidget> iterator = scenes.getWidgets().iterator(); iterator.hasNext(); ) {
                Slot slot = iterator.next().slotAt(Gdx.input.getX(pointer), Gdx.input.getY(pointer));
                if (slot != null && name.equalsIgnoreCase(slot.getSlotActor().name)) return true;
            }
        }
        return false;
    }

    /** The bike reached the finish: results are kept, gold and distance added, the end task set. */
    private void finish() {
        // Results are stored and saved at once. The end task is scheduled on the timer to run
        // FINISH_DELAY seconds later.
        finished = true;
        completedFlag = completedTextShown = true;
        stopEngine();
        playSound("finish", 1f, null, 0L);
        // The time and star count are stored for this map and stage.
        int stars = starsFor(raceTime, parTime);
        settings.setTerrainResult(LevelManager.currentMap, LevelManager.currentStage, raceTime, stars);
        int earned = coins + TrickCount.coins();
        settings.setTotalCoin(settings.getTotalCoin() + earned);
        // The forward distance is divided by 1000, turning world metres into kilometres. Riding
        // backwards adds nothing.
        float distance = Math.max(0f, frame.getPosition().x - startX) / 1000f;
        settings.setTotalDistance(settings.getTotalDistance() + distance);
        settings.saveState();
        popText(texts.getText("scomplete"), Color.WHITE);
        popText("+" + earned, Color.GOLD);
        if (host != null) {
            Outbox outbox = Outbox.loadLocal((Context) host);
            // Leaderboards get the map's total time, with the map number counted from 1, only
            // after its final stage. Achievements are updated after every finish.
            if (LevelManager.isFinalStage()) {
                outbox.updateLeaderboards(settings.getTerrainTime(LevelManager.currentMap), LevelManager.currentMap + 1);
            }
            outbox.updateArchievements(settings.getTotalDistance());
            Outbox.saveLocal(outbox, (Context) host);
        }
        MainGame.timer.scheduleTask(new StageEndTask(this), FINISH_DELAY);
    }

    /** Three stars within the stage's par time, two within half as long again, else one. */
    static int starsFor(float time, float par) {
        // With par 30: 28 s gives 3 stars, 40 s gives 2 (within 45), and 50 s gives 1.
        return time <= par ? 3 : time <= par * 1.5f ? 2 : 1;
    }

    /** The rider fell: the rider joints break, the death is counted, the stage restarts soon. */
    private void crash() {
        // crashTime restarts from zero and drives the restart delay in ride.
        crashed = true;
        crashTime = 0f;
        stopEngine();
        ObjectMap<String, Joint> joints = level.getJoints();
        // Each listed joint is removed from the level's map as well as destroyed, so no later
        // lookup returns a destroyed joint. Names not present are skipped.
        for (String name : LevelManager.jointNames) {
            Joint joint = joints.remove(name);
            if (joint != null) {
                world.destroyJoint(joint);
            }
        }
        // The death total is saved at once, before the stage restarts.
        settings.setTotalDead(settings.getTotalDead() + 1);
        settings.saveState();
        playSound("crash", 1f, null, 0L);
        popText(localizer.get("CRASH!"), Color.RED);
    }

    /** A text that rises and fades over the race, below the ones still showing. */
    private void popText(String text, Color color) {
        // Starts at three quarters of the screen height and moves below the lowest text still
        // showing, so texts stack downward.
        float y = Gdx.graphics.getHeight() * 0.75f;
        for (FloatingText shown : floatingTexts) {
            y = Math.min(y, shown.getBottomY());
        }
        // The scale follows screen height: 1080 px gives 2.7.
        floatingTexts.add(new FloatingText(batch, FontRenderer.getInstance(), Gdx.graphics.getHeight() / 400f, text,
                Gdx.graphics.getWidth() / 2f, y, color));
    }

    private void updateEngine(boolean gas) {
        // The engine stays silent without a sound file, with sound off, after a crash or at the
        // finish.
        ThrottledSound engine = getSound("engine");
        if (engine == null || !settings.isSoundOn() || crashed || finished) {
            stopEngine();
            return;
        }
        // The loop starts once and is then only re-pitched until stopEngine ends it.
        if (engineId == -1) {
            engineId = engine.sound.loop(masterVolume * 0.5f);
        }
        float spin = Math.abs(rearWheel.getAngularVelocity());
        // A rear wheel spinning at 20 rad/s with gas gives pitch 0.7 + 0.5 + 0.2 = 1.4, clamped to
        // 0.5..2.
        engine.sound.setPitch(engineId, MathUtils.clamp(0.7f + spin / 40f + (gas ? 0.2f : 0f), 0.5f, 2f));
    }

    private void stopEngine() {
        // Reads the cache directly, so stopping never loads a sound that was not loaded yet.
        ThrottledSound engine = sounds.get("engine");
        if (engine != null && engineId != -1) {
            engine.sound.stop(engineId);
        }
        engineId = -1;
    }

    @Override
    public void renderFrame(float delta) {
        // Order of drawing: sky, tiles, water, objects, dust, particles, then lights over the
        // world. The overlay, widgets, texts and stage come last in screen pixels.
        int width = Gdx.graphics.getWidth();
        int height = Gdx.graphics.getHeight();
        Gdx.gl.glClearColor(0.55f, 0.78f, 0.95f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The view is always 9 m high, and its width follows the aspect ratio: 1920x1080 gives 16
        // m. A zero height is treated as 1.
        camera.viewportHeight = VIEW_HEIGHT;
        camera.viewportWidth = VIEW_HEIGHT * width / Math.max(height, 1);
        camera.update();
        tiles.setView(camera);
        tiles.render();
        PhysicsObject.renderWater(camera.combined, elapsed);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        PhysicsObject.render(-1, batch, camera.combined, elapsed, 0);
        for (DustGrain grain : dust) {
            grain.draw(batch);
        }
        batch.setColor(Color.WHITE);
        Array<ParticleFx> effects = level.getParticleEffectList();
        if (effects != null) {
            for (ParticleFx effect : effects) {
                effect.draw(batch, delta);
            }
        }
        batch.end();
        // Lights are rendered only when a loaded map enabled them, and after the world sprites so
        // they shade those but not the HUD.
        RayHandler rayHandler = level.getRayHandler();
        if (rayHandler != null) {
            rayHandler.setCombinedMatrix(camera);
            rayHandler.updateAndRender();
        }
        screenCamera.setToOrtho(false, width, height);
        batch.setProjectionMatrix(screenCamera.combined);
        // The overlay is drawn before the widgets, so pause and complete scenes stay bright over a
        // dimmed race.
        if (fadeAlpha > 0f) {
            batch.begin();
            batch.setColor(0f, 0f, 0f, fadeAlpha);
            batch.draw(white, 0f, 0f, width, height);
            batch.setColor(Color.WHITE);
            batch.end();
        }
        for (Iterator<SpineWidget> iterator = scenes.getWidgets().iterator(); iterator.hasNext(); ) {
            iterator.next().draw(batch, delta);
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (floatingTexts.size > 0) {
            batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
            batch.begin();
            FontRenderer.getInstance().begin(batch);
            // The loop runs backwards so expired texts can be removed while iterating.
            for (int i = floatingTexts.size - 1; i >= 0; i--) {
                FloatingText text = floatingTexts.get(i);
                text.updateAndRender(delta);
                if (text.isExpired()) {
                    floatingTexts.removeIndex(i);
                }
            }
            batch.setShader(null);
            batch.end();
        }
        stage.act(delta);
        stage.draw();
    }

    @Override
    public ThrottledSound getSound(String name) {
        // Loaded sounds are cached by name. A missing file returns null without caching, so the
        // file check repeats on each call.
        ThrottledSound sound = sounds.get(name);
        if (sound == null) {
            String path = "data/audio/race/" + name + ".wav";
            if (!AssetChecker.exists(path)) {
                return null;
            }
            sound = new ThrottledSound((Sound) load(Sound.class, path));
            sounds.put(name, sound);
        }
        return sound;
    }

    @Override
    public long playSound(String name, float volume, Vector2 pos, long minIntervalMs) {
        // Returns -1 when sound is off, the position is out of view, the file is missing or the
        // sound played too recently. A null position always counts as in view.
        if (!settings.isSoundOn() || (pos != null && !inView(pos))) {
            return -1L;
        }
        ThrottledSound sound = getSound(name);
        if (sound == null || !sound.hasElapsed(minIntervalMs)) {
            return -1L;
        }
        return sound.play(volume * masterVolume);
    }

    @Override
    public void emitDustIfVisible(Vector2 worldCenter) {
        if (inView(worldCenter)) {
            // The time is reset rather than added to, so repeated hits keep the shake at most 0.3
            // s long.
            shakeTime = 0.3f;
        }
    }

    @Override
    public void slowDownIfVisible(Vector2 worldCenter, float seconds, float factor) {
        // A factor of zero or less is ignored, which keeps ride's division by slowFactor defined.
        if (inView(worldCenter) && factor > 0f) {
            slowTime = seconds;
            slowFactor = factor;
        }
    }

    private boolean inView(Vector2 point) {
        // A point counts as in view within one full viewport width and height of the camera
        // centre, twice the visible half-extent.
        return Math.abs(point.x - camera.position.x) <= camera.viewportWidth
                && Math.abs(point.y - camera.position.y) <= camera.viewportHeight;
    }

    @Override
    public void beginContact(Contact contact) {
        // The bike's own bookkeeping runs first. Each side's object then gets the other body and a
        // flag saying whether it is fixture A.
        touch(contact, 1);
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();
        PhysicsObject objectA = PhysicsObject.findByBody(fixtureA.getBody());
        PhysicsObject objectB = PhysicsObject.findByBody(fixtureB.getBody());
        if (objectA != null) {
            objectA.onContact(contact, fixtureB.getBody(), fixtureB.getFilterData().groupIndex, fixtureA, fixtureB, true);
        }
        if (objectB != null) {
            objectB.onContact(contact, fixtureA.getBody(), fixtureA.getFilterData().groupIndex, fixtureA, fixtureB, false);
        }
    }

    @Override
    public void endContact(Contact contact) {
        // touch(-1) undoes the counts that beginContact added.
        touch(contact, -1);
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();
        PhysicsObject objectA = PhysicsObject.findByBody(fixtureA.getBody());
        PhysicsObject objectB = PhysicsObject.findByBody(fixtureB.getBody());
        if (objectA != null) {
            objectA.onWaterContact(fixtureB.getBody(), fixtureA, fixtureB);
        }
        if (objectB != null) {
            objectB.onWaterContact(fixtureA.getBody(), fixtureA, fixtureB);
        }
    }

    /** Counts wheel contacts with the ground, notes the finish line and rider hits. */
    private void touch(Contact contact, int change) {
        // Both fixture orders are checked, so the handling does not depend on which fixture Box2D
        // lists as A.
        for (int side = 0; side < 2; side++) {
            Fixture own = side == 0 ? contact.getFixtureA() : contact.getFixtureB();
            Fixture other = side == 0 ? contact.getFixtureB() : contact.getFixtureA();
            Body body = own.getBody();
            Body otherBody = other.getBody();
            // Only contacts between a bike body and something outside the bike are counted.
            if (!isBike(body) || isBike(otherBody)) continue;
            // The finish line only sets its flag on begin. It is never counted as ground even when
            // it is a solid fixture.
            if (otherBody == finishLine) {
                if (change > 0) finishPending = true;
                continue;
            }
            // Sensors neither hold a wheel up nor hurt the rider.
            if (other.isSensor()) continue;
            // Clamped at zero so an unmatched end contact cannot drive a count negative.
            if (body == rearWheel) rearContacts = Math.max(0, rearContacts + change);
            if (body == frontWheel) frontContacts = Math.max(0, frontContacts + change);
            // The rider touching any body without a physics object, or one not marked safeCollide,
            // crashes the bike after the step.
            if (body == rider && change > 0) {
                PhysicsObject hit = PhysicsObject.findByBody(otherBody);
                if (hit == null || !hit.safeCollide) crashPending = true;
            }
        }
    }

    private boolean isBike(Body body) {
        return body == frame || body == rider || body == rearWheel || body == frontWheel;
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        // Either object may disable the contact before Box2D resolves it.
        PhysicsObject objectA = PhysicsObject.findByBody(contact.getFixtureA().getBody());
        PhysicsObject objectB = PhysicsObject.findByBody(contact.getFixtureB().getBody());
        if (objectA != null) objectA.disableContact(contact);
        if (objectB != null) objectB.disableContact(contact);
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
    }

    @Override
    public boolean isLoadFinished() {
        return loadFinished;
    }

    @Override
    public int getLoadStage() {
        return loadStage;
    }

    @Override
    public boolean isModal() {
        return modal;
    }

    @Override
    public void show() {
    }

    @Override
    public void resize(int width, int height) {
        // A zero size, as when minimized, leaves the stage viewport untouched. The widgets always
        // get the new size.
        if (width > 0 && height > 0) {
            stage.getViewport().update(width, height, true);
        }
        for (Iterator<SpineWidget> iterator = scenes.getWidgets().iterator(); iterator.hasNext(); ) {
            iterator.next().resize(width, height);
        }
    }

    @Override
    public void pause() {
        // Losing focus while riding opens the pause scene, and the engine is silenced in every
        // case.
        if (menuState == RIDING && !finished) {
            enterState(PAUSED);
        }
        stopEngine();
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // Releases the world first, then the level, renderer, overlay texture and stage map, and
        // finally detaches input.
        clearWorld();
        level.dispose();
        if (tiles != null) {
            tiles.dispose();
            tiles = null;
        }
        white.dispose();
        unload(TiledMap.class, stagePath);
        Gdx.input.setInputProcessor(null);
        stage.clear();
    }
}
