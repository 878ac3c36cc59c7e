/*
 * Runs the game's main menu as a numbered screen state. For each state it loads up to 15 Spine
 * scene layers from data/menu, and enterState rebuilds the stage, the input chain and any carousel
 * or terrain preview for that state. Actions from those layers arrive as strings in handleAction,
 * which spends or checks gold through GameSetting, opens MessageDialog prompts, or calls
 * requestState. A state switch is stored in pendingState and performed later in updateFrame, so a
 * leaving animation can start first. State 8 queues the race assets and draws a loading overlay
 * until GameAssets reports completion, which isLoadFinished then exposes.
 */
package app.menu;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.AtlasAttachmentLoader;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.branora.mxmotocross.MainActivity;
import com.branora.resource.BaseScreen;
import com.branora.resource.FontRenderer;
import com.branora.resource.GameAssets;
import com.branora.resource.GameSetting;
import com.branora.resource.Localizer;
import com.branora.resource.MessageDialog;
import com.branora.resource.Ui;
import platform.ActivityHost;
import game.physics.MapAssets;
import graphics.BackgroundColor;
import util.AssetChecker;
import app.spine.ButtonListener;
import app.spine.SlotActor;
import app.spine.SpineWidget;

import java.util.Iterator;

/**
 * Main menu screen handling screen switching and UI
 */
public final class MenuScreen extends BaseScreen {


    /**
     * Baseline scale for dialog text, buttons and widths. enterState resets it to 0.8 or 0.95
     * depending on MainGame.lowResolution, and dialogWidth along with it.
     */
    static float uiScale = 0.8f;
    static float dialogWidth = uiScale * 1000f;

    CarouselMenu bikeCarousel;
    MessageDialog notEnoughGoldDialog;
    MessageDialog messageDialog;

    /**
     * Bike index the player has committed to; enterState and selectBike keep it in step with the
     * saved bike type.
     */
    protected int selectedBike;

    /**
     * Set by requestState for switches that wait on the scene animation; while true, selectBike
     * ignores calls.
     */
    boolean inputPaused;

    private SpineWidget.SpineCallback textResolver;
    private ButtonListener sceneManager;
    private Slot stageRef;

    String tempTitle;
    String tempText;

    MessageDialog unlockBikeDialog;
    String bikeTitle;
    String bikeSubtitle;

    MessageDialog exitDialog;

    /**
     * Current menu state. Behaviour ties 2 to the main page, 3 to options, 4 to bike choice, 5 to
     * upgrades, 6 to map choice, 7 to the terrain preview and 8 to race loading.
     */
    int screenState;

    private boolean loadFinished = false;
    /**
     * Queued state for updateFrame to enter; 1 (and 0) mean nothing is queued.
     */
    int pendingState = 1;
    /**
     * Last state that asked for loading; getLoadStage reports it.
     */
    private int lastState = 1;

    /**
     * True from the first entry into state 8; it turns on the loading overlay and the asset
     * polling in updateFrame.
     */
    boolean loadingActive = false;


    /**
     * Bike page currently in focus in the carousel. selectBike acts only on this index.
     */
    protected int selectedIndex = selectedBike;

    /**
     * Scratch vectors reused by alignSlotActor every frame so that no allocation happens per
     * frame.
     */
    private Vector2 tmpStagePos = new Vector2();
    private Vector3 tmpProjected = new Vector3();

    /**
     * State that was active before the last enterState; used for the 7-to-6 animation and to leave
     * a bike screen that has nothing to choose.
     */
    int previousState = 1;
    /**
     * Asks updateFrame to re-resolve every slot actor's text on the next frame.
     */
    boolean layoutDirty = false;


    /**
     * Scene widgets keyed by asset path and kept for the screen's whole lifetime, so returning to
     * a state reuses already parsed layers.
     */
    private ObjectMap<String, SpineWidget> sceneCache =
            new ObjectMap<String, SpineWidget>();
    /**
     * Asset paths already found absent, so each missing layer is looked up only once.
     */
    private Array<String> skippedScenes = new Array<String>();


    /**
     * Routes input to sceneManager first and then to the stage; rebuilt by enterState and
     * reinstalled by restoreInput after a dialog.
     */
    InputMultiplexer inputMux = new InputMultiplexer();

    /**
     * Size passed to every SpineWidget as its scene area.
     */
    final Vector2 sceneSize = new Vector2(1024f, 614f);


    /**
     * States whose layers the constructor builds ahead of time.
     */
    private int[] menuStates = {2, 6, 7};
    int focusedPart = 0;

    /**
     * Alternates between "animation1" and "animation2" on the main page's additionMenu action.
     */
    boolean animToggle = false;
    boolean bikeSelectLocked = false;

    /**
     * Set after a bike unlock so that the next bike screen rebuilds its carousel labels.
     */
    protected boolean bikeRefresh = false;
    /**
     * Terrain chosen for racing; restored from the saved last terrain only while that terrain is
     * unlocked.
     */
    protected int selectedMap = 0;

    /**
     * True while a dialog owns input; renderFrame then draws the stage after all widgets so the
     * dialog stays on top.
     */
    boolean dialogOpen = false;
    /**
     * Map page currently in focus in the map carousel; it bounds the selectnext and selectback
     * scrolling.
     */
    int mapIndex = 0;
    boolean mapSelectLocked = false;

    /**
     * When set, leaving the store, options or bike screen goes to race loading (state 8) instead
     * of the main page.
     */
    boolean returnToRace = false;

    Ui uiData;
    ActivityHost platform;

    /**
     * Screen size in pixels and its ratio to the 1280x768 design size; used only to draw the
     * loading overlay.
     */
    private float screenWidth;
    private float screenHeight;
    private float widthScale;
    private float heightScale;

    GameSetting settings;
    private Skin skin;
    private TextureAtlas uiAtlas;
    private TextureAtlas.AtlasRegion backgroundRegion;

    Localizer localizer;

    Sound clickSound;
    Music menuMusic;
    private Sound updateSound;

    private TextureAtlas menuAtlas;
    private AtlasAttachmentLoader attachmentLoader;

    String mapTitle;
    String mapSubtitle;
    String mapDescription;

    StageMap terrainPreview;
    CarouselMenu mapCarousel;

    /**
     * Scaled seconds spent in the loading state; asset polling starts only after it passes 1.
     */
    private float loadElapsed;

    /**
     * Viewport and assets are prepared before enterState runs, because enterState needs skin,
     * uiAtlas and menuAtlas. The layers of states 2, 6 and 7 are built into sceneCache first, so
     * entering those states only rewinds them.
     */
    public MenuScreen(ActivityHost helper, SpriteBatch batch, Stage stage, int screenState) {
        this.batch = batch;
        this.stage = stage;
        uiData = MainGame.ui;
        Localizer.getInstance();
        this.platform = helper;
        // Makes the Android back key reach the screen's BackKeyListener instead of closing the
        // app.
        Gdx.input.setCatchBackKey(true);
        screenWidth = Gdx.graphics.getWidth();
        screenHeight = Gdx.graphics.getHeight();
        // Ratios to the 1280x768 design size; for example, a 1920x1080 screen gives 1.5 and
        // 1.40625.
        widthScale = screenWidth / 1280f;
        heightScale = screenHeight / 768f;
        settings = GameSetting.getInstance();
        // An existing ExtendViewport is kept and given the minimum world size; any other viewport
        // type is replaced.
        if (stage.getViewport() instanceof ExtendViewport) {
            ((ExtendViewport) stage.getViewport()).setMinWorldWidth(1280f);
            ((ExtendViewport) stage.getViewport()).setMinWorldHeight(768f);
        } else {
            stage.setViewport(new ExtendViewport(1280f, 768f));
        }
        ((ExtendViewport) stage.getViewport()).setMinWorldWidth(1280f);
        ((ExtendViewport) stage.getViewport()).setMaxWorldWidth(0);
        ((ExtendViewport) stage.getViewport()).setMinWorldHeight(768f);
        ((ExtendViewport) stage.getViewport()).setMaxWorldHeight(0);
        // The true argument centres the camera, so stage coordinate (0,0) is the bottom-left
        // corner.
        stage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        skin = (Skin) load(Skin.class, MainGame.assetPath.concat("uiskin.json"));
        uiAtlas = skin.getAtlas();
        // Linear filtering keeps the UI atlas smooth when scaled to the screen.
        for (Texture texture : uiAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        backgroundRegion = skin.getAtlas().findRegion("default-menu-fill-bkg");
        // Runs after the loop, so if the fill region shares a page with other UI regions, nearest
        // filtering wins for that whole page.
        backgroundRegion.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        localizer = Localizer.getInstance();
        clickSound = (Sound) load(Sound.class, "data/audio/ui/click.mp3");
        menuMusic = (Music) load(Music.class, "data/audio/ui/menumusic.mp3");
        // Music starts only when enabled; the musicOn option in handleAction starts it later if
        // the player turns it on.
        if (settings.isMusicOn()) {
            menuMusic.play();
            menuMusic.setLooping(true);
            menuMusic.setVolume(settings.getMusicVolume());
        }
        updateSound = (Sound) load(Sound.class, "data/audio/ui/update.mp3");
        // A saved terrain that is locked is ignored, and selectedMap stays 0.
        int lastMap = settings.getLastTerrain();
        if (settings.isTerrainUnlocked(lastMap)) {
            selectedMap = lastMap;
        }
        if (menuAtlas == null) {
            menuAtlas = (TextureAtlas) load(TextureAtlas.class, MainGame.assetPath.concat("menu/menuAtlas.atlas"));
        }
        // Preloads every layer slot for each state in menuStates.
        int index = 0;
        int length = menuStates.length;
        while (index < length) {
            int state = menuStates[index];
            int slot = 0;
            // 15 is the number of layer slots; SpineWidget.atlasSuffixes and slotAnchors are both
            // indexed by slot.
            int parts = 15;
            while (slot < parts) {
                String suffix = SpineWidget.atlasSuffixes[slot];
                SpineWidget.Anchor anchor = SpineWidget.slotAnchors[slot];
                // Each layer lives at data/menu/ plus the state's scene name, the slot suffix and
                // ".bin".
                String assetPath = "data/menu/" + MenuIds.sceneName(state) + suffix + ".bin";
                boolean cached = sceneCache.containsKey(assetPath);
                SpineWidget widget;
                if (cached && (widget = sceneCache.get(assetPath)) != null) {
                    widget.reset();
                    widget.setCallback(textResolver);
                    sceneManager.add(widget);
                    if (suffix.contains("Stage")) {
                        widget.markDone();
                    }
                } else if (!skippedScenes.contains(assetPath, false)) {
                    boolean allowed;
                    // When MainGame.menuList is present it is the sole authority on which scene
                    // files exist; otherwise the file system is asked.
                    if (MainGame.menuList != null) {
                        allowed = MainGame.menuList.contains(assetPath, false);
                    } else {
                        allowed = AssetChecker.exists(assetPath);
                    }
                    if (!allowed) {
                        skippedScenes.add(assetPath);
                    } else {
                        // A single attachment loader is shared by all widgets and created on the
                        // first layer that actually exists.
                        if (attachmentLoader == null) {
                            attachmentLoader = new AtlasLoaderA(menuAtlas);
                        }
                        // Layers whose suffix contains "_F" use the short constructor. The others
                        // get two flags from the suffix: the first is true for "_C" or for
                        // anything without "_Bg", the second is true for anything without "_Bg".
                        // For example, "_Bg" gives false,false and "_C_Bg" gives true,false.
                        if (suffix.contains("_F")) {
                            widget = new SpineWidget(textResolver, menuAtlas, attachmentLoader,
                                    assetPath, sceneSize.x, sceneSize.y);
                        } else {
                            widget = new SpineWidget(textResolver, menuAtlas, attachmentLoader,
                                    assetPath, sceneSize.x, sceneSize.y,
                                    suffix.contains("_C") || !suffix.contains("_Bg"),
                                    !suffix.contains("_Bg"), anchor);
                        }
                        // Here the widget is only cached; sceneManager does not exist yet, and
                        // enterState adds the layers when their state is entered.
                        sceneCache.put(assetPath, widget);
                        // Layers whose suffix contains "Stage" count as done from the start, so
                        // renderFrame draws the scene2d stage just beneath them.
                        if (suffix.contains("Stage")) {
                            widget.markDone();
                        }
                    }
                }
                slot++;
            }
            index++;
        }
        // Runs after preloading so the first state finds its layers in sceneCache.
        enterState(screenState);
        // A non-null platform must be a MainActivity, because it is cast here and in enterState
        // and handleAction.
        if (this.platform != null) {
            ((MainActivity) this.platform).onMenuLoaded();
        }

    }

    /**
     * Unlocks maps by their bonusCoins price. A positive price unlocks with gold alone, a price of
     * 0 needs all earlier maps completed, and a negative price needs both its absolute value in
     * gold and all earlier maps completed. An index below 0 sweeps every map and applies only the
     * completion rule.
     */
    private void chargeStageUnlock(int index) {

        final long money = settings.getTotalCoin();

        int[] prices = LevelManager.bonusCoins;
        // The last stageButtonPos entry is not a playable map (updateMapLabels shows it as COMING
        // SOON), so it is left out.
        final int maxStages = uiData.stageButtonPos.size() - 1;
        if (index < 0) {
            for (int i = 0; i < maxStages; i++) {
                // Only the first five maps have a price; later maps count as price 0.
                int price = (i < 5) ? prices[i] : 0;
                boolean prevUnlocked = true;
                // The sweep skips negative-priced maps, which can only be opened through the
                // selectMap dialog.
                if (price >= 0) {
                    // Map 0 is always unlocked; for any other map, every earlier map must be
                    // completed.
                    if (i == 0) {
                        settings.unlockTerrain(i);
                    } else {
                        for (int p = 0; p < i; p++) {
                            if (!settings.isTerrainCompleted(p)) {
                                prevUnlocked = false;
                                break;

                            }
                        }
                    }
                    if (prevUnlocked) {
                        // Dropping mapCarousel for a newly unlocked map makes enterState(6)
                        // rebuild the pages. That happens on the same entry, because enterState
                        // runs this sweep before its null check.
                        if (!settings.isTerrainUnlocked(i)) {
                            mapCarousel = null;
                        }
                        settings.unlockTerrain(i);
                    }
                }
            }

        } else {
            // Buys or unlocks one map chosen by the player.
            int cost = (index < 5) ? prices[index] : 0;
            if (cost > 0) {
                // Example: a price of 200 with 250 gold unlocks the map and leaves 50 gold; with
                // 150 gold nothing changes.
                if (money >= cost) {
                    if (!settings.isTerrainUnlocked(index)) {
                        mapCarousel = null;
                    }
                    settings.unlockTerrain(index);
                    settings.setTotalCoin(money - cost);
                }
            } else {
                // Gold and completion are both required here. Example: a price of -300 with 500
                // gold and all earlier maps completed unlocks the map and leaves 200 gold.
                boolean unlock = money >= -cost ? true : false;
                if (index != 0) {
                    for (int n = 0; n < index; n++) {
                        if (!settings.isTerrainCompleted(n)) {
                            unlock = false;
                            break;
                        }
                    }
                } else {
                    // Map 0 is unlocked at once, before the gold check.
                    settings.unlockTerrain(index);
                }
                if (unlock) {
                    if (!settings.isTerrainUnlocked(index)) {
                        mapCarousel = null;
                    }
                    settings.unlockTerrain(index);
                    settings.setTotalCoin(money - Math.abs(cost));
                }
            }

        }
        // Settings are saved on every call, whether or not anything changed.
        settings.saveState();
    }

    /**
     * Builds the price part of a bike's lock text. For example, a bike costing 500 gives "500"
     * followed by the localized " gold to unlock this bike"; callers add "Need " in front where
     * needed.
     */
    private String bikeUnlockMessage(int slot) {
        int cost = (slot < 5) ? LevelManager.unlockCosts[slot] : 0;
        String text = String.valueOf(cost);
        return text + localizer.get(" gold to unlock this bike");
    }

    /**
     * Picks one of three lock texts from the sign of the map's price, matching the rules in
     * chargeStageUnlock. updateMapLabels splits the result on newlines.
     */
    private String mapLockMessage(int idx) {
        int cost = (idx < 5) ? LevelManager.bonusCoins[idx] : 0;
        if (cost == 0) {
            return localizer.get("Complete all previous map to unlock");
        }
        if (cost > 0) {
            return localizer.get("Need ") + String.valueOf(cost)
                    + localizer.get(" gold")
                    + localizer.get(" or complete all previous map to unlock");

        }


        return localizer.get("Need ") + String.valueOf(-cost) + localizer.get(" gold")
                + localizer.get(" and complete all previous map to unlock");

    }

    /**
     * Switches the whole screen to nextState. State 8 only starts the race load and keeps the
     * current scene visible; every other state rebuilds the stage, queues this state's layers,
     * reinstalls input and builds any carousel or preview the state needs.
     */
    private void enterState(int nextState) {
        if (platform != null) {
            // Options mode is on only while in state 3.
            boolean optionsMode = nextState == 3;
            ((MainActivity) platform).setOptionsMode(optionsMode);
        }

        focusedPart = 0;
        previousState = screenState;
        screenState = nextState;
        animToggle = false;
        // Text scale is 1 on the main page and 0.8 elsewhere; low resolution overrides both with
        // 0.9.
        if (nextState == 2) {
            SpineWidget.textScale = 1f;
        } else {
            SpineWidget.textScale = 0.8f;
        }
        if (MainGame.lowResolution) {
            SpineWidget.textScale = 0.9f;
            uiScale = 0.95f;
            dialogWidth = 950f;
        } else {
            uiScale = 0.8f;
            dialogWidth = 800f;
        }
        // Race loading: the racer asset for the saved bike type is queued as a TiledMap with
        // mipmapped, linear-filtered textures.
        if (nextState == 8) {
            MapAssets.TextureLoadParams loadParams = new MapAssets.TextureLoadParams();
            loadParams.generateMipMaps = true;
            loadParams.textureMinFilter = loadParams.textureMagFilter = Texture.TextureFilter.Linear;
            // For example, bike type 2 gives assetPath + "racer2/racer.bin"; the path is also
            // stored in LevelManager.racerPath.
            String assetName = MainGame.assetPath + "racer" + settings.getBikeType() + "/racer.bin";

            LevelManager.racerPath = assetName;

            // An asset that is already loaded is not queued again.
            if (!GameAssets.getInstance().isLoaded(assetName)) {
                GameAssets.getInstance().getProgress();

                GameAssets.getInstance().load(assetName, TiledMap.class, loadParams);
            }
            // Releases the previously loaded map.
            unload(TiledMap.class, LevelManager.currentMapPath);
            lastState = nextState;
            // loadElapsed restarts only on the first entry, so a repeated state 8 request does not
            // lengthen the minimum wait.
            if (!loadingActive) {
                loadElapsed = 0f;
            }
            loadingActive = true;
            // No input processor while loading; the method returns before clearing the stage, so
            // the old scene stays under the overlay.
            Gdx.input.setInputProcessor(null);
            return;

        }

        // Stage.clear removes actors and root listeners alike, which is why the back key listener
        // is added again below.
        stage.clear();
        MenuIds.sceneName(nextState);
        stage.clear();
        // The bike focus is reset to the saved bike on every state entry.
        selectedIndex = settings.getBikeType();
        selectedBike = selectedIndex;
        // sceneManager and textResolver exist only from the first enterState on; widgets preloaded
        // by the constructor join sceneManager here when their state is entered.
        if (sceneManager == null) {
            sceneManager = new MenuInputListener(this);
        }
        if (menuAtlas == null) {
            menuAtlas = (TextureAtlas) load(TextureAtlas.class, MainGame.assetPath.concat("menu/menuAtlas.atlas"));
        }
        if (textResolver == null) {
            textResolver = new MenuTextProvider(this);
        }
        // The listener is emptied, and this state's layers are added in slot order, which is also
        // their draw order in renderFrame.
        sceneManager.clear();
        int index =0;
        int length =15;
        while (index < length) {
            String suffix = SpineWidget.atlasSuffixes[index];
            SpineWidget.Anchor anchor = SpineWidget.slotAnchors[index];
            String assetPath = "data/menu/" + MenuIds.sceneName(nextState) + suffix + ".bin";
            boolean cached = sceneCache.containsKey(assetPath);
            SpineWidget widget;
            if (cached && (widget = sceneCache.get(assetPath)) != null) {
                widget.reset();
                widget.setCallback(textResolver);
                sceneManager.add(widget);
                if (suffix.contains("Stage")) {
                    widget.markDone();
                }
            } else if (!skippedScenes.contains(assetPath, false)) {
                boolean allowed;
                if (MainGame.menuList != null) {
                    allowed = MainGame.menuList.contains(assetPath, false);
                } else {
                    allowed = AssetChecker.exists(assetPath);
                }
                if (!allowed) {
                    skippedScenes.add(assetPath);
                } else {
                    if (attachmentLoader == null) {
                        // Reached only when the constructor found no preload layer to build a
                        // loader for.
                        attachmentLoader = new AtlasLoaderB(menuAtlas);
                    }
                    if (suffix.contains("_F")) {
                        widget = new SpineWidget(textResolver, menuAtlas, attachmentLoader,
                                assetPath, sceneSize.x, sceneSize.y);
                    } else {
                        widget = new SpineWidget(textResolver, menuAtlas, attachmentLoader,
                                assetPath, sceneSize.x, sceneSize.y,
                                suffix.contains("_C") || !suffix.contains("_Bg"),
                                !suffix.contains("_Bg"), anchor);
                    }
                    sceneCache.put(assetPath, widget);
                    // Unlike in the constructor, a newly built widget joins the current state at
                    // once.
                    sceneManager.add(widget);
                    if (suffix.contains("Stage")) {
                        widget.markDone();
                    }
                }
            }
            index += 1;


        }
        // Added again on every entry because stage.clear removed the previous one.
        stage.addCaptureListener(new BackKeyListener(this));
        // Only states 4, 6 and 7 search their layers for a slot named "stageref" (any letter
        // case). Other states leave it null, so alignSlotActor does nothing there.
        stageRef = null;

        if (screenState == 4 || screenState == 6 || screenState == 7) {
            Iterator<SpineWidget> iterator = sceneManager.getWidgets().iterator();
            while (iterator.hasNext()) {
                SpineWidget widget = iterator.next();


                for (Slot slot : widget.skeleton.getSlots()) {
                    String name = slot.getData().getName();
                    if ("stageref".equalsIgnoreCase(name)) {
                        stageRef = slot;
                        break;
                    }
                    if (stageRef != null) {
                        break;
                    }
                }
            }
        }

        // InputMultiplexer offers each event to sceneManager first and passes it to the stage only
        // if sceneManager does not consume it.
        inputMux.clear();
        inputMux.addProcessor(sceneManager);
        inputMux.addProcessor(stage);
        Gdx.input.setInputProcessor(inputMux);
        // Going back from the terrain preview to map choice plays "animation" on the layers.
        if (previousState == 7 && screenState == 6) {
            sceneManager.play("animation");
        }
        // One 1/60 s tick and a world transform update give the bones valid positions before
        // alignSlotActor runs at the end of this method.
        ButtonListener manager = sceneManager;
        if (manager != null) {
            Iterator<SpineWidget> iter1 = manager.getWidgets().iterator();
            while (iter1.hasNext()) {
                SpineWidget widget = iter1.next();
                widget.update(1.0f / 60f);
                widget.skeleton.updateWorldTransform();
            }

        }
        inputPaused = false;


        if (skin != null) {
            int state = screenState;
            if (state == 6) {
                // The sweep must come before the mapCarousel null check so that maps it unlocks
                // show up in freshly built pages.
                chargeStageUnlock(-1);

                if (stage != null) {
                    int lastMap = settings.getLastTerrain();
                    if (settings.isTerrainUnlocked(lastMap)) {
                        selectedMap = lastMap;
                    }
                    mapIndex = selectedMap;
                    mapSelectLocked = false;
                    if (mapCarousel == null) {
                        // Pages are 0.4 of the stage width; for example, a 1280-wide stage gives
                        // 512.
                        mapCarousel = new CarouselMenu(stage.getWidth(), stage.getHeight(),
                                (stage.getWidth() / 2f) * 0.8f);
                        mapCarousel.setListener(new StageSelectCallback(this));
                        StageListenerBridge listener = new StageListenerBridge(this);
                        int pageIndex = 0;
                        int limit = uiData.stageButtonPos.size();
                        // There is one page per stageButtonPos entry, including the last,
                        // non-playable one.
                        while (pageIndex < limit) {
                            float width = mapCarousel.getPageWidth();
                            float height = mapCarousel.getViewHeight();
                            int mapNumber = pageIndex + 1;
                            String label = "Map " + String.valueOf(mapNumber);
                            String key = MenuIds.indexedKey("terrain", pageIndex);
                            label = localizer.get(label);
                            StageButton page = new StageButton(pageIndex, label, key,
                                    uiAtlas, width, height, listener);
                            mapCarousel.addPage(page);

                            pageIndex += 1;
                        }


                    }
                    mapCarousel.hideFaded = true;
                    // The page is set from the saved last terrain, while selectedMap and mapIndex
                    // were set above.
                    mapCarousel.setPage(lastMap);
                    stage.addActor(mapCarousel);


                    updateMapLabels(selectedMap);
                }

            } else if (state == 7) {
                // Entering the preview saves the chosen map as the last terrain; the preview is
                // built from the "terrain" + index entry of stageButtonPos.
                String terrain = "terrain" + selectedMap;
                settings.setLastTerrain(selectedMap);
                if (terrainPreview == null) {
                    terrainPreview = new StageMap();
                }
                StageMapBridge bridge = new StageMapBridge(this);
                terrainPreview.build(terrain, skin, uiAtlas, bridge,
                        uiData.stageButtonPos.get(terrain), selectedMap);
                // The preview is centred first; alignSlotActor may then move it onto the stageref
                // slot.
                terrainPreview.setPosition(stage.getWidth() / 2f - terrainPreview.getWidth() / 2f,
                        stage.getHeight() / 2f - terrainPreview.getHeight() / 2f);
                stage.addActor(terrainPreview);

            } else if (state == 4) {
                bikeSelectLocked = false;
                if (stage != null) {
                    // With no bike list or a single bike there is nothing to choose, so the
                    // previous state is entered again right away.
                    boolean single = uiData.bikes == null || uiData.bikes.size() <= 1;
                    if (single) {
                        enterState(previousState);

                    } else {
                        if (bikeRefresh) {
                            bikeCarousel = null;
                        }
                        bikeRefresh = false;
                        if (bikeCarousel == null) {
                            // Bike pages are 0.3 of the stage width, for example 384 on a
                            // 1280-wide stage.
                            bikeCarousel = new CarouselMenu(stage.getWidth(), stage.getHeight(),
                                    (stage.getWidth() / 2f) * 0.6f);
                            bikeCarousel.setListener(new LevelSelectListener(this));
                            ScreenCallbackHolder callback = new ScreenCallbackHolder(this);
                            for (int slot = 0; slot < uiData.bikes.size(); slot++) {
                                float width = bikeCarousel.getPageWidth();
                                float height = bikeCarousel.getViewHeight();
                                String key = MenuIds.indexedKey("bike", slot);
                                String label = uiData.bikes.get(key);
                                // Locked bikes show the localized "LOCKED" instead of their name.
                                if (!settings.isBikeUnlocked(slot)) {
                                    label = localizer.get("LOCKED");
                                }
                                LockedStageButton page = new LockedStageButton(slot, label, key,
                                        uiAtlas, width, height, callback);
                                bikeCarousel.addPage(page);
                            }

                        }
                        selectedBike = settings.getBikeType();
                        bikeCarousel.setPage(selectedBike);
                        stage.addActor(bikeCarousel);
                        bikeCarousel.setPosition(0f, 0f);
                        bikeCarousel.hideFaded = true;
                        updateBikeLabels(selectedBike);
                    }
                }

            }
        }


        // Places the carousel or preview on the stageref point, clears any queued state and asks
        // updateFrame to refresh the layer texts.
        alignSlotActor();
        pendingState = 1;
        layoutDirty = true;
    }

    /**
     * Queues nextState for updateFrame. Switches to 8 or 2 leave input live. Any other switch
     * stops the layers' animation and pauses input, and updateFrame then waits until
     * sceneManager.isAnimating() returns true before entering the state.
     */
    final void requestState(int nextState) {
        pendingState = nextState;
        if (nextState == 8) {
            inputPaused = false;
            return;
        }
        ButtonListener list = sceneManager;
        if (list != null) {
            if (nextState == 2) {
                inputPaused = false;
            } else {
                list.stop();
                inputPaused = true;
            }
        }
    }

    /**
     * Gives all input to the stage alone, so an open dialog receives it and the scene layers do
     * not.
     */
    private void enableStageInput() {
        Gdx.input.setInputProcessor(stage);
        dialogOpen = true;
    }

    /**
     * The exit dialog is built once and shown again on later calls. Yes ends the app through
     * Gdx.app.exit; No gives input back to the menu.
     */
    private void showExitDialog() {
        enableStageInput();
        if (exitDialog == null) {


            String title = localizer.get("Exit Game");
            Drawable bg = skin.getDrawable("default-window-large");
            Drawable overlay = skin.getDrawable("dialogDim");
            FontRenderer font = FontRenderer.getInstance();
            // Title scale is 2.0 at normal resolution and 2.375 at low resolution; buttons are
            // 144x72 or 171x85.5.
            float scale = uiScale * 2.5f;
            Color textColor = Color.WHITE.cpy();
            MessageDialog dialog = new MessageDialog(title, bg, overlay, font, scale, textColor) {
                @Override
                protected final void result(Object answer) {
                    if (answer != null && answer.equals(Boolean.TRUE)) {
                        Gdx.app.exit();
                    } else {
                        MenuScreen.restoreInput(MenuScreen.this);
                    }
                }

            };
            dialog.setPadding(30f);
            dialog.setMessage(localizer.get("Are you sure you want to exit game?"),
                    uiScale * 1.6f, dialogWidth);
            dialog.setPadding(30f);
            String okLabel = localizer.get("Yes");
            Boolean okValue = Boolean.TRUE;
            float okPadding = uiScale * 1.6f;
            Image okIcon = new Image(skin, "default-round");
            Image okIconDown = new Image(skin, "default-round-down");
            Color okTint = Color.WHITE.cpy();
            float okWidth = uiScale * 180f;
            float okHeight = uiScale * 90f;
            dialog.addButton(okLabel, okValue, okPadding, okIcon, okIconDown, okTint, okWidth, okHeight);

            String cancelLabel = localizer.get("No");

            float cancelPadding = uiScale * 1.6f;
            Image cancelIcon = new Image(skin, "default-round");
            Image cancelIconDown = new Image(skin, "default-round-down");
            Color cancelTint = Color.WHITE.cpy();
            float cancelWidth = uiScale * 180f;
            float cancelHeight = uiScale * 90f;
            dialog.addButton(cancelLabel, Boolean.FALSE, cancelPadding, cancelIcon, cancelIconDown, cancelTint, cancelWidth, cancelHeight);
            // Enter answers Yes; Back and Escape answer No.
            dialog.bindKey(Input.Keys.ENTER, Boolean.TRUE);
            dialog.bindKey(Input.Keys.BACK, Boolean.FALSE);
            dialog.bindKey(Input.Keys.ESCAPE, Boolean.FALSE);
            dialog.show(stage);
            exitDialog = dialog;
            // Set after show so the shown dialog stays fixed in place.
            dialog.setMovable(false);


        } else {
            exitDialog.show(stage);
        }
    }

    /**
     * Moves the active carousel (state 4 or 6) or the terrain preview (state 7) onto the screen
     * position of the stageref slot's attachment, following its bone as the layer animates.
     */
    private void alignSlotActor() {
        if (stageRef == null) {
            return;
        }
        Actor target = null;
        if (screenState == 4) {
            target = bikeCarousel;
        } else if (screenState == 6) {
            target = mapCarousel;
        }
        // State 7 has no carousel but still needs the point for terrainPreview.
        if (target == null && screenState != 7) {
            return;
        }
        // The stageref slot must hold a RegionAttachment, because the cast fails on any other
        // attachment type.
        RegionAttachment attachment = (RegionAttachment) stageRef.getAttachment();
        float offsetX = attachment.getX();
        float offsetY = attachment.getY();
        float angle = stageRef.getBone().getWorldRotation();
        // The attachment offset is rotated by the bone's world rotation; for example, (10,0) at 90
        // degrees becomes (0,10).
        if (angle != 0f) {
            float cos = MathUtils.cosDeg(angle);
            float sin = MathUtils.sinDeg(angle);
            float rotatedX = offsetX * cos - offsetY * sin;
            float rotatedY = offsetY * cos + offsetX * sin;
            offsetX = rotatedX;
            offsetY = rotatedY;
        }
        float scaleX = stageRef.getBone().getScaleX();
        float scaleY = stageRef.getBone().getScaleY();
        // World point = rotated offset times bone scale, plus the bone's world position, plus the
        // skeleton position.
        float worldX = offsetX * scaleX + (stageRef.getBone().getWorldX()
                + stageRef.getSkeleton().getX());
        float worldY = offsetY * scaleY + (stageRef.getBone().getWorldY()
                + stageRef.getSkeleton().getY());
        tmpProjected.set(worldX, worldY, 0f);
        // Projected through the slot actor's own camera into screen pixels, then converted into
        // stage coordinates.
        stageRef.getSlotActor().camera.project(tmpProjected);
        tmpStagePos.set(tmpProjected.x, tmpProjected.y);
        stage.screenToStageCoordinates(tmpStagePos);
        if (target != null) {
            // The carousel is centred horizontally on the point; its y comes from the negated
            // stage y plus half its height.
            target.setPosition(tmpStagePos.x - target.getWidth() / 2f,
                    -tmpStagePos.y + target.getHeight() / 2f);
        }
        if (screenState == 7 && terrainPreview != null) {
            terrainPreview.setPosition(tmpStagePos.x - terrainPreview.getWidth() / 2f,
                    stage.getHeight() - tmpStagePos.y - terrainPreview.getHeight() / 2f);
        }
    }

    /**
     * Static helper for the dialog callbacks: reinstalls the multiplexer and clears dialogOpen.
     */
    static void restoreInput(MenuScreen screen) {
        Gdx.input.setInputProcessor(screen.inputMux);
        screen.dialogOpen = false;
    }

    /**
     * Handles one action string from the scene layers. The state-specific groups for states 2, 5
     * and 3 run first, then the navigation actions that apply in any state, then carousel
     * scrolling; every call ends by marking the layout dirty.
     */
    protected final void handleAction(String action) {
        if (screenState == 2) {
            // A first press plays "animation1"; a second plays "animation2", or "animation" when
            // "animation2" cannot be played.
            if ("additionMenu".equals(action)) {
                ButtonListener list = sceneManager;
                if (list != null) {
                    if (!animToggle) {
                        list.play("animation1");
                        animToggle = true;
                    } else {
                        if (!list.play("animation2")) {
                            sceneManager.play("animation");
                        }
                        animToggle = false;
                    }
                }
            }
            if ("share".equals(action)) {
                if (platform != null) {
                    ((MainActivity) platform).share();
                }
            } else if ("moregame".equals(action)) {
                if (platform != null) {
                    ((MainActivity) platform).showMoreGames();
                }
            } else {
                if ("highscore".equals(action)) {
                    if (platform != null) {
                        ((MainActivity) platform).showHighscores();
                    }
                }
            }
        }
        long coins;
        if (screenState == 5) {
            if ("engine".equals(action)) {
                focusedPart = 0;
                int currentLevel = settings.getCurrentEngineLevel();
                int nextLevel = currentLevel + 1;
                // Engine cost is 40 times the square of the next level; for example, going from
                // level 4 to 5 costs 5*40*5 = 1000. Each part stops at level 15.
                int cost = nextLevel * 40 * nextLevel;
                if (currentLevel >= 15) {
                    showMessage(localizer.get("Max Upgrade"), localizer.get("Max upgrade item"));
                } else {
                    coins = settings.getTotalCoin();
                    if (coins >= cost) {
                        long left = settings.getTotalCoin() - cost;
                        settings.setEngineLevel(nextLevel);
                        settings.setTotalCoin(left);
                        settings.saveState();
                        if (settings.isSoundOn()) {
                            updateSound.play(settings.getSoundVolume());
                        }
                    } else {
                        // Shows the shortfall; for example, a cost of 1000 with 650 gold reports
                        // 350.
                        showNotEnoughGold(cost - settings.getTotalCoin());
                    }
                }
            } else if ("tire".equals(action)) {
                focusedPart = 0;
                int currentLevel = settings.getCurrentTiresLevel();
                int newLevel = currentLevel + 1;
                // Tires cost 10 times the square of the next level, so going from level 2 to 3
                // costs 90.
                int cost = newLevel * 10 * newLevel;
                if (currentLevel >= 15) {
                    showMessage(localizer.get("Max Upgrade"), localizer.get("Max upgrade item"));
                } else {

                    coins = settings.getTotalCoin();
                    if (coins >= cost) {
                        long left = settings.getTotalCoin() - cost;
                        settings.setTiresLevel(newLevel);
                        settings.setTotalCoin(left);
                        settings.saveState();
                        if (settings.isSoundOn()) {
                            updateSound.play(settings.getSoundVolume());
                        }
                    } else {
                        showNotEnoughGold(cost - settings.getTotalCoin());
                    }
                }
            } else if ("handle".equals(action)) {
                focusedPart = 0;
                int currentLevel = settings.getCurrentHandleLevel();
                int newLevel = currentLevel + 1;
                // Handle costs 20 times the square of the next level, so going from level 2 to 3
                // costs 180.
                int cost = newLevel * 20 * newLevel;
                if (currentLevel >= 15) {
                    showMessage(localizer.get("Max Upgrade"), localizer.get("Max upgrade item"));
                } else {
                    coins = settings.getTotalCoin();
                    if (coins >= cost) {
                        long left = settings.getTotalCoin() - cost;
                        settings.setHandleLevel(newLevel);
                        settings.setTotalCoin(left);
                        settings.saveState();
                        if (settings.isSoundOn()) {
                            updateSound.play(settings.getSoundVolume());
                        }
                    } else {
                        showNotEnoughGold(cost - settings.getTotalCoin());
                    }
                }
            } else if ("spring".equals(action)) {

                focusedPart = 0;
                int currentLevel = settings.getCurrentSuspensionLevel();
                int newLevel = currentLevel + 1;
                // Suspension costs 5 times the square of the next level, so level 1 costs 5.
                int cost = newLevel * 5 * newLevel;
                if (currentLevel >= 15) {
                    showMessage(localizer.get("Max Upgrade"), localizer.get("Max upgrade item"));
                } else {
                    coins = settings.getTotalCoin();
                    if (coins >= cost) {
                        long left = settings.getTotalCoin() - cost;
                        settings.setSuspensionLevel(newLevel);
                        settings.setTotalCoin(left);
                        settings.saveState();
                        if (settings.isSoundOn()) {
                            updateSound.play(settings.getSoundVolume());
                        }
                    } else {
                        showNotEnoughGold(cost - settings.getTotalCoin());
                    }
                }
            }
        }
        if (screenState == 3) {
            if ("controlType1On".equalsIgnoreCase(action)) {
                int mode = 1;
                // Control type 1 maps to mode 3 on desktop and to mode 1 everywhere else.
                if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                    mode = 3;
                }
                settings.setControlMode(mode);
            } else if ("controlType2On".equalsIgnoreCase(action)) {
                settings.setControlMode(2);
            } else if ("soundOn".equalsIgnoreCase(action)) {
                // Turning sound on resets its volume to 0.5.
                settings.setSoundOn(!settings.isSoundOn());
                if (settings.isSoundOn()) {
                    settings.setSoundVolume(0.5f);
                }
            } else if ("musicOn".equalsIgnoreCase(action)) {
                settings.setMusicOn(!settings.isMusicOn());
                if (!settings.isMusicOn()) {
                    if (menuMusic != null) {
                        menuMusic.stop();
                    }

                } else {
                    // Turning music on resets its volume to 0.5 before playback restarts.
                    settings.setMusicVolume(0.5f);
                    if (menuMusic != null) {
                        menuMusic.play();
                        menuMusic.setLooping(true);
                        menuMusic.setVolume(settings.getMusicVolume());
                    }
                }
            }
        }

        if ("back".equals(action)) {
            if (screenState == 4) {
                // On the bike screen, back first commits the focused bike if it is unlocked; the
                // true flag never opens an unlock prompt.
                selectBike(selectedIndex, true);
            }
            // Store, options and bike screens go back to race loading when returnToRace is set,
            // otherwise to the main page.
            if (screenState == 5 || screenState == 3 || screenState == 4) {
                if (returnToRace) {
                    requestState(8);
                } else {
                    requestState(2);
                }
            } else if (screenState == 2) {
                showExitDialog();
            } else if (screenState == 6) {
                requestState(2);
            } else if (screenState == 7) {
                requestState(6);
            }
        } else if ("Race".equals(action)) {
            requestState(6);
        } else if ("Exit".equals(action) || "exit".equals(action)) {
            showExitDialog();
        } else if ("Store".equals(action)) {
            // On the bike screen, Store goes through selectBike, so a locked bike offers an unlock
            // first; everywhere else it opens the store directly.
            if (screenState == 4) {
                selectBike(selectedIndex, false);
            } else {
                requestState(5);
            }
        } else if ("Bike".equals(action)) {
            requestState(4);
        } else if ("Option".equals(action)) {
            if (screenState == 4) {
                selectBike(selectedIndex, true);
            }
            requestState(3);
        } else if ("next".equals(action) || "Next".equals(action)) {
            if (screenState == 7) {
                if (terrainPreview != null) {
                    int levelId = terrainPreview.getSelected();
                    // The switch to loading happens only if LevelManager accepts the map and
                    // level.
                    if (LevelManager.loadStage(selectedMap, levelId)) {
                        requestState(8);
                    }
                }
            } else if (screenState == 6) {
                selectMap(mapIndex);
            } else if (screenState == 4) {
                selectBike(selectedIndex, false);
            }
        }

        // Scrolling stops at the first and last pages and while the matching lock flag is set.
        if (action.equals("selectnext")) {
            if (screenState == 6 && mapCarousel != null && mapIndex < mapCarousel.getPageCount() - 1
                    && !mapSelectLocked) {
                mapCarousel.onMoveStart();
            }
            if (screenState == 4 && bikeCarousel != null
                    && selectedIndex < bikeCarousel.getPageCount() - 1 && !bikeSelectLocked) {
                bikeCarousel.onMoveStart();
            }
        } else if (action.equals("selectback")) {
            if (screenState == 6 && mapCarousel != null && mapIndex > 0 && !mapSelectLocked) {
                mapCarousel.scrollPrevious();
            }
            if (screenState == 4 && bikeCarousel != null && selectedIndex > 0 && !bikeSelectLocked) {
                bikeCarousel.scrollPrevious();
            }
        }
        // Any action may change gold, levels or labels, so the layer texts are refreshed next
        // frame.
        layoutDirty = true;
    }

    /**
     * Commits or offers to buy the bike in focus. fromBack only commits an unlocked bike and never
     * prompts; otherwise an unlocked bike leads to the store and a locked one to a price prompt or
     * a shortage message.
     */
    protected final void selectBike(int bikeIndex, boolean fromBack) {
        if (inputPaused) {
            return;
        }

        // Only the bike currently in focus in the carousel can be chosen.
        if (bikeIndex != selectedIndex) {
            return;
        }
        if (settings.isBikeUnlocked(bikeIndex)) {
            selectedBike = bikeIndex;
            settings.selectBike(bikeIndex);
            if (!fromBack) {
                requestState(5);
            }
        } else if (!fromBack) {

            final long coins = settings.getTotalCoin();
            int amount = Math.abs((bikeIndex < 5) ? LevelManager.unlockCosts[bikeIndex] : 0);
            // a negative price marks a bike the player cannot afford yet
            final int cost = (coins < amount) ? -amount : amount;

            if (cost <= 0) {
                showMessage(localizer.get("Not enough gold"),
                        localizer.get("Need ") + bikeUnlockMessage(bikeIndex));
            } else {
                final int chosen = bikeIndex;
                String title = localizer.get("Unlock Bike");
                Drawable bg = skin.getDrawable("default-window-large");
                Drawable overlay = skin.getDrawable("dialogDim");
                FontRenderer font = FontRenderer.getInstance();
                float scale = uiScale * 2.5f;
                Color textColor = Color.WHITE.cpy();
                MessageDialog dialog = new MessageDialog(title, bg, overlay,
                        font, scale, textColor) {
                    @Override
                    protected final void result(Object answer) {
                        // Input goes back to the menu on either answer.
                        MenuScreen.restoreInput(MenuScreen.this);
                        if (answer != null && answer.equals(Boolean.TRUE)) {
                            int index = chosen;
                            selectedBike = index;
                            settings.selectBike(index);
                            if (settings.isSoundOn()) {
                                updateSound.play(settings.getSoundVolume());
                            }
                            // Gold is read again when the answer arrives and is charged only if it
                            // still covers the price; the selection, the store switch and the
                            // carousel refresh follow the Yes answer regardless.
                            long balance = settings.getTotalCoin();
                            long price = cost;
                            if (balance >= price) {
                                settings.setTotalCoin(balance - price);
                                settings.saveState();
                            }
                            openStore();
                            bikeRefresh = true;
                        }
                    }
                };
                dialog.setPadding(30f);
                dialog.setMessage(localizer.get("Unlock this bike with ") + String.valueOf(cost)
                        + localizer.get(" gold"), uiScale * 1.6f, dialogWidth);
                dialog.setPadding(30f);
                String okLabel = localizer.get("Yes");
                Boolean okValue = Boolean.TRUE;
                float okPadding = uiScale * 1.6f;
                Image okIcon = new Image(skin, "default-round");
                Image okIconDown = new Image(skin, "default-round-down");
                Color okTint = Color.WHITE.cpy();
                float okWidth = uiScale * 180f;
                float okHeight = uiScale * 90f;
                dialog.addButton(okLabel, okValue, okPadding, okIcon, okIconDown,
                        okTint, okWidth, okHeight);
                String cancelLabel = localizer.get("No");

                float cancelPadding = uiScale * 1.6f;
                Image cancelIcon = new Image(skin, "default-round");
                Image cancelIconDown = new Image(skin, "default-round-down");
                Color cancelTint = Color.WHITE.cpy();
                float cancelWidth = uiScale * 180f;
                float cancelHeight = uiScale * 90f;
                dialog.addButton(cancelLabel, Boolean.FALSE, cancelPadding, cancelIcon,
                        cancelIconDown, cancelTint, cancelWidth, cancelHeight);
                dialog.bindKey(Input.Keys.ENTER, Boolean.TRUE);
                dialog.bindKey(Input.Keys.BACK, Boolean.FALSE);
                dialog.bindKey(Input.Keys.ESCAPE, Boolean.FALSE);
                dialog.show(stage);
                unlockBikeDialog = dialog;
                dialog.setMovable(false);
                enableStageInput();
            }
        }
    }

    /**
     * Opens an unlocked map's preview, or prompts to unlock it. A price that ends up at or below 0
     * shows the lock message instead; the COMING SOON page is ignored.
     */
    protected final void selectMap(int idx) {
        if (idx >= uiData.stageButtonPos.size() - 1) {
            return;
        }
        if (settings.isTerrainUnlocked(idx)) {
            selectedMap = idx;
            requestState(7);
        } else {
            long coins = settings.getTotalCoin();
            int cost = (idx < 5) ? LevelManager.bonusCoins[idx] : 0;


            // A positive price depends only on gold here; the completion route for such maps is
            // handled by the chargeStageUnlock(-1) sweep when state 6 is entered.
            if (cost > 0) {
                cost = (coins < cost) ? -cost : cost;

            } else {
                // A price of 0 or less needs both gold and completion. Example: -300 with 500 gold
                // and all earlier maps done becomes 300 and opens the prompt; with 200 gold it
                // stays -300 and the lock message says 300 gold are needed.
                boolean unlock = coins >= -cost;
                // Map 0 is unlocked here at once.
                if (idx == 0) {
                    settings.unlockTerrain(idx);
                } else {
                    for (int j = 0; j < idx; j++) {
                        if (!settings.isTerrainCompleted(j)) {
                            unlock = false;
                            break;
                        }
                    }
                }
                if (unlock) {
                    cost = Math.abs(cost);
                }

            }

            // A price of 0 stays 0 even when unlock is true, so it always shows the lock message.
            if (cost <= 0) {
                showMessage(localizer.get("Map Lock"), mapLockMessage(idx));
            } else {

                // This local copy shadows the mapIndex field and is the value captured by the
                // dialog.
                int mapIndex = idx;
                String title = localizer.get("Map " + (mapIndex + 1));
                Drawable bg = skin.getDrawable("default-window-large");
                Drawable overlay = skin.getDrawable("dialogDim");
                FontRenderer font = FontRenderer.getInstance();
                float scale = uiScale * 2.5f;
                Color textColor = Color.WHITE.cpy();
                MessageDialog dialog = new MessageDialog(title, bg, overlay, font, scale,
                        textColor) {
                    @Override
                    protected final void result(Object answer) {
                        if (answer != null && answer.equals(Boolean.TRUE)) {
                            if (MenuScreen.this.settings.isSoundOn()) {
                                MenuScreen.this.updateSound.play(
                                        MenuScreen.this.settings.getSoundVolume());
                            }
                            // chargeStageUnlock checks gold and completion again and charges;
                            // dropping mapCarousel makes the map carousel rebuild with the new
                            // lock state.
                            chargeStageUnlock(mapIndex);
                            selectedMap = mapIndex;
                            requestState(7);
                            mapCarousel = null;

                        }
                        // Input is returned after either answer.
                        restoreInput(MenuScreen.this);
                    }
                };
                dialog.setPadding(30f);
                dialog.setMessage(localizer.get("Unlock this Map with ") + String.valueOf(cost)
                        + localizer.get(" gold"), uiScale * 1.6f, dialogWidth);

                dialog.setPadding(30f);
                String okLabel = localizer.get("Yes");
                Boolean okValue = Boolean.TRUE;
                float okPadding = uiScale * 1.6f;
                Image okIcon = new Image(skin, "default-round");
                Image okIconDown = new Image(skin, "default-round-down");
                Color okTint = Color.WHITE.cpy();
                float okWidth = uiScale * 180f;
                float okHeight = uiScale * 90f;
                dialog.addButton(okLabel, okValue, okPadding, okIcon, okIconDown,
                        okTint, okWidth, okHeight);
                String cancelLabel = localizer.get("No");

                float cancelPadding = uiScale * 1.6f;
                Image cancelIcon = new Image(skin, "default-round");
                Image cancelIconDown = new Image(skin, "default-round-down");
                Color cancelTint = Color.WHITE.cpy();
                float cancelWidth = uiScale * 180f;
                float cancelHeight = uiScale * 90f;
                dialog.addButton(cancelLabel, Boolean.FALSE, cancelPadding, cancelIcon,
                        cancelIconDown, cancelTint, cancelWidth, cancelHeight);
                dialog.bindKey(Input.Keys.ENTER, Boolean.TRUE);
                dialog.bindKey(Input.Keys.BACK, Boolean.FALSE);
                dialog.bindKey(Input.Keys.ESCAPE, Boolean.FALSE);
                dialog.show(stage);
                dialog.setMovable(false);
                enableStageInput();

            }

        }
    }

    /**
     * Builds a fresh one-button dialog on each call and keeps it in notEnoughGoldDialog so resize
     * can centre it. Every answer only returns input.
     */
    protected final void showNotEnoughGold(long amount) {
        enableStageInput();
        String title = localizer.get("Not enough gold");
        Drawable bg = skin.getDrawable("default-window-large");
        Drawable overlay = skin.getDrawable("dialogDim");
        FontRenderer font = FontRenderer.getInstance();
        float scale = uiScale * 2.5f;
        Color textColor = Color.WHITE.cpy();
        MessageDialog dialog = new MessageDialog(title, bg, overlay, font, scale, textColor) {
            @Override
            protected final void result(Object answer) {
                restoreInput(MenuScreen.this);
            }
        };
        dialog.setPadding(20f);
        dialog.setMessage(localizer.get("You need ") + String.valueOf(amount) + localizer.get(" more gold to upgrade this item"),
                uiScale * 1.6f, dialogWidth);
        dialog.setPadding(20f);
        String okLabel = localizer.get("Ok");
        Boolean value = Boolean.FALSE;
        float padding = uiScale * 1.6f;
        Image okIcon = new Image(skin, "default-round");
        Image okIconDown = new Image(skin, "default-round-down");
        Color okTint = Color.WHITE.cpy();
        float okWidth = uiScale * 180f;
        float okHeight = uiScale * 90f;
        dialog.addButton(okLabel, value, padding, okIcon, okIconDown, okTint,
                okWidth, okHeight);
        // Enter sends TRUE while the button sends FALSE; result ignores the value, so any of them
        // simply closes the dialog.
        dialog.bindKey(Input.Keys.ENTER, Boolean.TRUE);
        dialog.bindKey(Input.Keys.BACK, value);
        dialog.bindKey(Input.Keys.ESCAPE, value);
        dialog.show(stage);
        notEnoughGoldDialog = dialog;
        dialog.setMovable(false);
    }

    /**
     * Same one-button layout as showNotEnoughGold but with a caller-given title and text and
     * padding of 30; kept in messageDialog for re-centring.
     */
    protected final void showMessage(String title, String text) {
        enableStageInput();
        Drawable bg = skin.getDrawable("default-window-large");
        Drawable overlay = skin.getDrawable("dialogDim");
        FontRenderer font = FontRenderer.getInstance();
        float scale = uiScale * 2.5f;
        Color textColor = Color.WHITE.cpy();
        MessageDialog dialog = new MessageDialog(title, bg, overlay,
                font, scale, textColor) {
            @Override
            protected final void result(Object answer) {
                MenuScreen.restoreInput(MenuScreen.this);
            }
        };
        dialog.setPadding(30f);
        dialog.setMessage(text, uiScale * 1.6f, dialogWidth);
        dialog.setPadding(30f);
        String okLabel = localizer.get("Ok");
        Boolean value = Boolean.FALSE;
        float padding = uiScale * 1.6f;
        Image okIcon = new Image(skin, "default-round");
        Image okIconDown = new Image(skin, "default-round-down");
        Color okTint = Color.WHITE.cpy();
        float okWidth = uiScale * 180f;
        float okHeight = uiScale * 90f;
        dialog.addButton(okLabel, value, padding, okIcon, okIconDown, okTint,
                okWidth, okHeight);
        dialog.bindKey(Input.Keys.ENTER, Boolean.TRUE);
        dialog.bindKey(Input.Keys.BACK, value);
        dialog.bindKey(Input.Keys.ESCAPE, value);
        dialog.show(stage);
        messageDialog = dialog;
        dialog.setMovable(false);
    }

    /**
     * Fills the bike title and subtitle from the unlock state: upgrade progress for an owned bike,
     * the price text for a locked one.
     */
    protected final void updateBikeLabels(int slot) {
        if (settings.isBikeUnlocked(slot)) {
            bikeTitle = localizer.get("Bike " + String.valueOf(slot + 1));
            bikeSubtitle = localizer.get("Upgrade percent: ")
                    + settings.getBikeProgressPercent(slot) + "%";
        } else {
            bikeTitle = localizer.get("Bike " + String.valueOf(slot + 1));
            bikeSubtitle = bikeUnlockMessage(slot);
        }
        layoutDirty = true;
    }

    /**
     * Fills the map label fields for a carousel page: completion time or percent for an unlocked
     * map, a COMING SOON notice for the last entry, or the lock text otherwise.
     */
    protected final void updateMapLabels(int idx) {
        mapTitle = null;
        mapSubtitle = null;
        mapDescription = null;
        layoutDirty = true;
        if (idx >= uiData.stageButtonPos.size() - 1) {
            mapTitle = localizer.get("COMING SOON");
            mapDescription = localizer.get("Wait for next release");
            layoutDirty = true;
            return;

        }
        if (settings.isTerrainUnlocked(idx)) {
            if (settings.isTerrainCompleted(idx)) {
                // A completed map shows its best time through AssetChecker.formatTime.
                mapTitle = localizer.get("Completed: ")
                        + AssetChecker.formatTime(settings.getTerrainTime(idx));
            } else {
                mapTitle = localizer.get("Completed percent: ")
                        + settings.getCompletedPercent(idx);
            }
            mapDescription = localizer.get("Select map to race");
        } else {

            mapTitle = null;
            // A single-line lock text becomes "MAP LOCK" plus that text; two lines become subtitle
            // and description; three or more lines leave all three fields null.
            String[] lines = mapLockMessage(idx).split("\n");
            if (lines != null) {
                if (lines.length == 1) {
                    mapTitle = localizer.get("MAP LOCK");
                    mapDescription = lines[0];
                    mapSubtitle = null;

                } else if (lines.length == 2) {
                    mapTitle = null;
                    mapSubtitle = lines[0];
                    mapDescription = lines[1];
                }
            }

        }
        layoutDirty = true;
    }

    /**
     * Widgets and the stage run 1.3 times faster than real time; for example, a 1/60 s frame
     * advances them by about 0.0217 s.
     */
    @Override
    public final void renderFrame(float delta) {
        float scaledDelta = delta * 1.3f;

        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The batch draws in raw screen pixels, not stage units.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
        ButtonListener list = sceneManager;
        boolean drawStage = true;

        if (list != null) {
            Iterator<SpineWidget> iterator = list.getWidgets().iterator();
            while (iterator.hasNext()) {
                SpineWidget widget = iterator.next();
                // The stage is drawn once, just before the first done widget, so that widget and
                // every later one draw over it. In state 7 or with a dialog open it is drawn after
                // all widgets instead.
                if (screenState != 7 && widget.isDone()
                        && drawStage
                        && !dialogOpen) {
                    stage.act(scaledDelta);
                    stage.draw();
                    drawStage = false;
                }
                widget.draw(batch, scaledDelta);

            }
        }

        // Standard alpha blending is restored for the stage and the overlay after the widgets have
        // drawn.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (drawStage) {
            stage.act(scaledDelta);
            stage.draw();
        }
        batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);

        // Loading overlay: the fill region tinted with BackgroundColor at 0.9 alpha, then
        // "LOADING..." at the top left. On 1920x1080 the text sits at x 15, y 1080 - 28.125, at
        // scale about 2.1.
        if (loadingActive) {
            Color bgColor = BackgroundColor.getColor(batch);
            batch.setColor(bgColor.r, bgColor.g, bgColor.b, 0.9f);
            batch.begin();
            batch.draw(backgroundRegion, 0.0f, 0.0f, screenWidth, screenHeight);
            batch.setColor(bgColor.r, bgColor.g, bgColor.b, 1.0f);
            FontRenderer.getInstance().begin(batch);
            FontRenderer.getInstance().draw(batch, localizer.get("LOADING..."),
                    widthScale * 10.0f, screenHeight - 20.0f * heightScale, heightScale * 1.5f,
                    Color.WHITE);
            // A null shader returns the SpriteBatch to its default shader.
            batch.setShader(null);
            batch.end();
        }
    }

    /**
     * Stops the music, releases the menu atlas and skin through GameAssets and clears the
     * references this screen holds.
     */
    @Override
    public final void dispose() {
        if (menuMusic != null) {
            menuMusic.stop();
        }

        GameAssets.getInstance().unload(MainGame.assetPath.concat("menu/menuAtlas.atlas"));
        GameAssets.getInstance().unload(MainGame.assetPath.concat("uiskin.json"));
        clickSound = null;
        menuMusic = null;
        stage = null;
        batch = null;
        skin = null;
    }

    /**
     * Advances loading, performs a queued state switch, refreshes layer texts when the layout is
     * dirty, ticks every layer, then re-aligns the stageref actor.
     */
    @Override
    public final void updateFrame(float delta) {
        float scaledDelta = delta * 1.3f;
        if (loadingActive) {

            loadElapsed += scaledDelta;
            // Polling starts only after 1 scaled second (about 0.77 s of real time); from then on
            // update(200) runs each frame until it returns true.
            if (loadElapsed > 1.0f && GameAssets.getInstance().update(200)) {
                loadFinished = true;
            }

        }
        if (pendingState != 1 && pendingState != 0) {
            // A paused request waits until sceneManager reports isAnimating; any other request
            // switches at once. The early return skips this frame's updates, since enterState
            // already ticked the layers.
            if (inputPaused && sceneManager != null) {
                if (sceneManager.isAnimating()) {
                    enterState(pendingState);
                    pendingState = 1;
                    return;
                }
            } else {
                enterState(pendingState);
                pendingState = 1;
                return;
            }
        }
        if (layoutDirty) {
            ButtonListener list = sceneManager;
            if (list != null) {
                Iterator<SpineWidget> iter1 = list.getWidgets().iterator();
                while (iter1.hasNext()) {
                    SpineWidget widget = iter1.next();


                    for (Slot slot : widget.skeleton.getSlots()) {
                        SlotActor actor = slot.getSlotActor();
                        if (actor == null) {
                            continue;
                        }
                        if (textResolver == null) {
                            continue;
                        }
                        String name = actor.name;
                        // Each slot actor's text is looked up by the actor's name through the menu
                        // text provider. A name it does not know comes back unchanged; such a slot
                        // keeps no text, so it shows its own (localized) text key.
                        String text = textResolver.getText(name);
                        actor.text = name != null && name.equals(text) ? null : text;
                    }
                }
                layoutDirty = false;
            }
        }
        // Every layer advances by the same scaled delta the renderer uses.
        ButtonListener list = sceneManager;
        if (list != null) {
            Iterator<SpineWidget> iterator2 = list.getWidgets().iterator();
            while (iterator2.hasNext()) {
                iterator2.next().update(scaledDelta);
            }
        }
        alignSlotActor();
    }

    /**
     * A width or height of 0 leaves the stored sizes, viewport, dialogs and carousels unchanged;
     * the layers are still resized.
     */
    @Override
    public final void resize(int width, int height) {
        if (width != 0 && height != 0) {
            screenWidth = width;
            screenHeight = height;
            widthScale = screenWidth / 1280.0f;
            heightScale = screenHeight / 768.0f;
            if (stage != null) {
                stage.getViewport().update(width, height, true);
                // Each open dialog is centred again on the new stage; the exit and unlock dialogs
                // are rounded to whole units.
                if (messageDialog != null) {
                    messageDialog.setPosition(
                            stage.getWidth() / 2.0f - messageDialog.getWidth() / 2.0f,
                            stage.getHeight() / 2.0f - messageDialog.getHeight() / 2.0f);
                }
                if (notEnoughGoldDialog != null) {
                    notEnoughGoldDialog.setPosition(
                            stage.getWidth() / 2.0f - notEnoughGoldDialog.getWidth() / 2.0f,
                            stage.getHeight() / 2.0f - notEnoughGoldDialog.getHeight() / 2.0f);
                }
                if (exitDialog != null) {
                    exitDialog.setPosition(Math.round((stage.getWidth() - exitDialog.getWidth())
                                    / 2.0f),
                            Math.round((stage.getHeight() - exitDialog.getHeight()) / 2.0f));
                }
                if (unlockBikeDialog != null) {
                    unlockBikeDialog.setPosition(Math.round(
                                    (stage.getWidth() - unlockBikeDialog.getWidth()) / 2.0f),
                            Math.round((stage.getHeight() - unlockBikeDialog.getHeight()) / 2.0f));
                }
                // Carousels keep the same width ratios they were built with: 0.4 of the stage for
                // maps, 0.3 for bikes.
                if (mapCarousel != null) {
                    mapCarousel.resize(stage.getWidth(), stage.getHeight(),
                            stage.getWidth() / 2.0f * 0.8f);
                }
                if (bikeCarousel != null) {
                    bikeCarousel.resize(stage.getWidth(), stage.getHeight(),
                            stage.getWidth() / 2.0f * 0.6f);
                }
                if (terrainPreview != null) {
                    terrainPreview.relayout();
                }
            }
        }

        ButtonListener sceneManager1 = sceneManager;
        if (sceneManager1 != null) {
            Iterator<SpineWidget> iterator = sceneManager1.getWidgets().iterator();
            while (iterator.hasNext()) {
                iterator.next().resize(width, height);
            }
        }
    }


    /**
     * Music resumes only when it is enabled and loaded.
     */
    @Override
    public final void resume() {
        if (GameSetting.getInstance().isMusicOn()
                && menuMusic != null) {
            menuMusic.play();
        }
    }

    @Override
    public final void hide() {
    }

    @Override
    public final void pause() {
        if (menuMusic != null) {
            menuMusic.pause();
        }
    }

    @Override
    public final void show() {
    }

    protected final void openStore() {
        requestState(5);
    }

    /**
     * When true, leaving the store, options or bike screen goes straight to race loading.
     */
    public final void setReturnToRace(boolean value) {
        returnToRace = value;
    }

    /**
     * Becomes true once GameAssets finishes loading after a state 8 entry; this class never sets
     * it back to false.
     */
    @Override
    public final boolean isLoadFinished() {
        return loadFinished;
    }

    @Override
    public final int getLoadStage() {
        // Reports the last state that requested loading, mapped through MenuIds.loadStage.
        return MenuIds.loadStage(lastState);
    }

    @Override
    public final boolean isModal() {
        return false;
    }
}
