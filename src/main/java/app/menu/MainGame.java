/*
 * Sets up shared resources and then switches between menu screens and the track screen, with a
 * loading pass in between. create queues the assets. While loading is set, render draws a loading
 * text and advances the asset queue each frame. On the first pass, once loading is done, it
 * decodes the UI definition, seeds starting upgrade levels for bikes with no progress, reads the
 * menu texts and opens the first MenuScreen. Later passes open the MenuScreen chosen by
 * nextScreen. When a screen reports its load finished, render either switches straight to
 * TrackScreen for the race id or disposes the screen and returns to loading.
 */
package app.menu;

import game.physics.ByteScrambler;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.branora.mxmotocross.MainActivity;
import com.branora.resource.GameSetting;
import com.branora.resource.Localizer;
import com.branora.resource.Ui;

public final class MainGame extends Game {

    SpriteBatch batch;
    /**
     * Prefix for the skin and menu atlas paths built in loadAssets.
     */
    public static String assetPath = "graphic/hi/";
    // Folder of the stage maps (maps<m>/map<s>.bin), read by LevelManager.loadStage.
    public static String basePath = "data/";

    private Stage stage;

    private com.branora.resource.BaseScreen currentScreen;

    public static boolean lowResolution = false;

    /**
     * Screen id requested by the last screen through getLoadStage; it is compared against
     * MenuIds.screenId(8) to choose between the track and a menu.
     */
    private int nextScreen;
    /**
     * Taken from the previous screen's isModal and passed on to the next MenuScreen.
     */
    private boolean returnToRace;

    /**
     * While true, render only draws the loading text and advances asset loading.
     */
    private boolean loading = true;
    /**
     * True only until the first MenuScreen is built, so the UI decoding and bike seeding run once
     * per create.
     */
    private boolean started = true;

    public static Ui ui;

    private String loadingText = "LOADING...";

    private platform.ActivityHost listener;

    /**
     * The key must be in place before the first render, because the ui.bin decoding and the
     * menu-text decoding both read ByteScrambler.key.
     */
    public MainGame(String keyStr, platform.ActivityHost listener) {
        super();
        this.listener = listener;
        ByteScrambler.key = keyStr;
        loading = true;
        started = true;
    }

    /**
     * Only queues the files; render loads them over several frames. This runs from create and
     * again each time one menu screen hands over to another.
     */
    private static void loadAssets() {
        com.branora.resource.GameAssets.getInstance().load(assetPath + "uiskin.json", Skin.class);
        com.branora.resource.GameAssets.getInstance().load(assetPath + "menu/" + "menuAtlas.atlas", TextureAtlas.class);
        com.branora.resource.GameAssets.getInstance().load("data/audio/ui/" + "click.mp3", Sound.class);
        com.branora.resource.GameAssets.getInstance().load("data/audio/ui/" + "menumusic.mp3", Music.class);
        com.branora.resource.GameAssets.getInstance().load("data/audio/ui/" + "update.mp3", Sound.class);
    }

    public static Timer timer;
    public static Array<String> menuList;
    public static ObjectMap<String, String> menuText;

    @Override
    public void create() {
        timer = new Timer();
        com.branora.resource.FontRenderer.init();
        com.branora.resource.Localizer.reset();
        com.branora.resource.GameAssets.release();

        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();
        // A screen smaller than 500x350 in either dimension sets lowResolution.
        if (width < 500 || height < 350) {
            MainGame.assetPath = "graphic/hi/";
            lowResolution = true;
        } else {
            MainGame.assetPath = "graphic/hi/";
            lowResolution = false;
        }
        // Delivers the Android back key to the game instead of letting the system close the
        // activity.
        Gdx.input.setCatchBackKey(true);
        loading = true;
        started = true;

        Localizer localizer = Localizer.getInstance();
        com.branora.resource.FontRenderer.getInstance();
        loadingText = localizer.get("LOADING...");

        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        game.physics.MapAssets.init();
        game.physics.MapAssets.designWidth = 1280f;
        game.physics.MapAssets.unitScale = 0.2f;
        // The TiledMap loader is registered before any asset is queued, so map assets can be
        // loaded through GameAssets.
        com.branora.resource.GameAssets.getInstance().setLoader(TiledMap.class, new game.physics.MapAssets());

        batch = new SpriteBatch();
        stage = new Stage();
        // An ExtendViewport keeps at least 800x480 world units visible and extends the world along
        // one axis to match the screen's aspect ratio.
        stage.setViewport(new ExtendViewport(800f, 480f));
        TrailSegment.init();
        TrailSegment.preload();
        TrailSegment.setCallback(new TrailCallback());

        loadAssets();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (this.currentScreen != null) {
            this.currentScreen.dispose();
            this.currentScreen = null;
        }
        batch.dispose();
        stage.dispose();

        com.branora.resource.GameAssets.release();
        com.branora.resource.FontRenderer.init();
        Localizer.reset();
        com.branora.resource.GameSetting.release();
    }

    @Override
    public com.branora.resource.BaseScreen getScreen() {
        Screen screen = super.getScreen();
        return (screen != null) ? (com.branora.resource.BaseScreen) screen : null;
    }

    @Override
    public void pause() {
        super.pause();
        GameSetting.saveAll();
    }

    @Override
    public void render() {
        int raceScreen = MenuIds.screenId(8);
        if (loading) {
            // Show the loading text until all queued assets are ready.
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            // Uses pixel coordinates so the text sits at the centre of the window whatever the
            // stage viewport is; the text scale is width / 500, so 2.0 on a 1000-pixel-wide
            // window.
            this.batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            com.branora.resource.FontRenderer.getInstance().setBatch(this.batch);
            this.batch.begin();
            com.branora.resource.FontRenderer.getInstance().drawText(batch, loadingText,
                    Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, Gdx.graphics.getWidth() / 500f, Color.DARK_GRAY);
            com.branora.resource.FontRenderer.getInstance();
            this.batch.setShader(null);
            this.batch.end();
            // Returns early while the queue is unfinished, so the next frame draws the loading
            // text again and loads a little more.
            if (com.branora.resource.GameAssets.getInstance().getProgress() < 1) {
                com.branora.resource.GameAssets.getInstance().update(100);
                return;
            }
            if (started) {
                if (loading && started) {
                    ui = null;
                    int bikeType;
                    // Decode the bundled UI definition, falling back to defaults on failure.
                    try {
                        // The path ends in .bin, so the first branch runs: the bytes read are
                        // passed first, and the copy b2 holds the result that is parsed as UTF-8
                        // JSON.
                        FileHandle handle = Gdx.files.internal("data/ui.bin");
                        byte[] b = handle.readBytes();
                        byte[] b2 = b.clone();
                        if ("bin".equals(handle.extension())) {
                            ByteScrambler.scramble(b, b2, ByteScrambler.key.getBytes());
                        } else {
                            ByteScrambler.scramble(b2, b, ByteScrambler.key.getBytes());
                            Gdx.files.local("data/ui.bin".replace(".json", ".bin")).writeBytes(b, false);
                        }
                        String jsonStr = new String(b2, "UTF-8");
                        Json json = new Json();
                        ui = json.fromJson(Ui.class, jsonStr);
                    } catch (Exception ex) {
                        ui = new com.branora.resource.Ui();
                        ui.init();
                    }

                    GameSetting gs = GameSetting.getInstance();
                    // The listener must be a MainActivity here, otherwise the cast throws.
                    if (listener != null)
                        gs.setVersionCode(((MainActivity) listener).getVersionCode());
                    // The current bike is saved first because selectBike inside the loop changes
                    // it; it is restored after the loop.
                    bikeType = gs.getBikeType();
                    for (int i = 0; i < ui.bikes.size(); i++) {
                        String prefix = MenuIds.indexedKey("bike", i);
                        // Bike 0 with no progress is seeded with its starting engine, handle, tire
                        // and suspension levels, read from bikeinit under keys such as prefix +
                        // "_engine".
                        if (i == 0 && gs.getBikeProgressPercent(i) <= 0) {
                            gs.selectBike(i);
                            gs.setEngineLevel(ui.bikeinit.get(prefix + "_engine"));
                            gs.setHandleLevel(ui.bikeinit.get(prefix + "_handle"));
                            gs.setTiresLevel(ui.bikeinit.get(prefix + "_tire"));
                            gs.setSuspensionLevel(ui.bikeinit.get(prefix + "_suspension"));
                        } else if (!gs.isBikeUnlocked(i) && gs.getBikeProgressPercent(i) <= 0) {
                            if (gs.selectBike(i)) {
                                gs.setEngineLevel(ui.bikeinit.get(prefix + "_engine"));
                                gs.setHandleLevel(ui.bikeinit.get(prefix + "_handle"));
                                gs.setTiresLevel(ui.bikeinit.get(prefix + "_tire"));
                                gs.setSuspensionLevel(ui.bikeinit.get(prefix + "_suspension"));
                                gs.clearBikeLock(i);
                            }
                        }
                    }
                    gs.selectBike(bikeType);

                    try {
                        FileHandle handle = Gdx.files.internal("data/menuList.json");
                        Json json = new Json();
                        json.prettyPrint(menuList = json.fromJson(Array.class, handle.readString()));
                    } catch (Exception ex) {
                        menuList = null;
                    }
                    if (menuList != null) {
                        // The existing map is reused and emptied, so entries from an earlier load
                        // are dropped.
                        if (MainGame.menuText == null) {
                            MainGame.menuText = new ObjectMap<String, String>(menuList.size);
                        } else MainGame.menuText.clear();
                        for (String s : menuList) {
                            String text = "";
                            // Paths ending in .json are read as plain text; any other file is
                            // decoded with the same key as ui.bin.
                            if (s.endsWith(".json")) {
                                text = Gdx.files.internal(s).readString();
                            } else {
                                byte[] b = Gdx.files.internal(s).readBytes();
                                byte[] b2 = b.clone();
                                ByteScrambler.scramble(b, b2, ByteScrambler.key.getBytes());
                                text = new String(b2);
                            }

                            MainGame.menuText.put(s, text);
                        }
                    } else MainGame.menuText = null;
                    // The cache is handed over only when it was built; otherwise
                    // SpineWidget.jsonCache keeps whatever value it already had.
                    if (menuText != null) app.spine.SpineWidget.jsonCache = menuText;

                    this.setScreen(this.currentScreen = new MenuScreen(this.listener, this.batch, this.stage, 2));

                    // Clearing both flags sends later frames to the screen-update branch, and
                    // started stays false from then on.
                    loading = false;
                    started = false;
                }
            } else {
                if (nextScreen != raceScreen) {
                    int id = 1;
                    // Values 1 to 7 map to ids 2 to 8; for example, nextScreen 3 opens id 4. Any
                    // other value, including 0, opens id 1.
                    switch (nextScreen) {
                        case 1:
                            id = 2;
                            break;
                        case 2:
                            id = 3;
                            break;
                        case 3:
                            id = 4;
                            break;
                        case 4:
                            id = 5;
                            break;
                        case 5:
                            id = 6;
                            break;
                        case 6:
                            id = 7;
                            break;
                        case 7:
                            id = 8;
                            break;
                    }
                    MenuScreen menuScreen = new MenuScreen(listener, batch, stage, id);
                    currentScreen = menuScreen;
                    menuScreen.setReturnToRace(returnToRace);
                    setScreen(this.currentScreen);
                }
                loading = false;
            }
        } else {

            // The screen is null during the loading pass that follows a screen change.
            if (currentScreen == null) return;
            // This override never calls super.render(), so the screen is rendered explicitly here.
            currentScreen.render(Gdx.graphics.getDeltaTime());
            if (this.currentScreen.isLoadFinished()) {
                nextScreen = currentScreen.getLoadStage();
                returnToRace = currentScreen.isModal();
                // The race id switches straight to TrackScreen with no loading pass; the old
                // screen is disposed before the new one is set.
                if (nextScreen == raceScreen) {
                    currentScreen.dispose();
                    this.setScreen(this.currentScreen = new TrackScreen(this.listener, this.batch, this.stage));
                } else {
                    // For a menu, the screen is dropped and the assets are queued again; setting
                    // loading makes the next frames show the loading text and then build the
                    // MenuScreen chosen by nextScreen.
                    currentScreen.dispose();
                    setScreen(null);
                    loadAssets();
                    loading = true;
                    currentScreen = null;
                }
            }
        }
    }
}
