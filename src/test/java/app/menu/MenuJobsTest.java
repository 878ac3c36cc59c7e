/*
 * Drives the menu of a freshly created MainGame the way a user would and checks the saved settings
 * and menu fields that result. Every test begins in @Before, which creates the game inside
 * GlWindow.call and renders until the first screen is a MenuScreen; @After disposes whichever game
 * is current. Taps are given in the 1024x614 design space and converted to window pixels by zoom()
 * and tap(); keys and touches go to whatever input processor is installed at that moment. After
 * each input, frames() or until() renders frames so the menu can react before the test asserts on
 * screenState, dialogs or GameSetting. All game work, including reads of game state, runs inside
 * GlWindow.call.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.BufferUtils;
import com.branora.resource.ButtonActor;
import com.branora.resource.GameSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import testsupport.GlWindow;

/**
 * The menu jobs as a user does them: MainGame starts on its main menu and every tap goes through
 * the input MenuScreen installs (scene buttons, carousels, stage map, dialog keys). Tap positions
 * are the button positions of the scenes under data/menu, in their 1024x614 design space.
 */
public class MenuJobsTest {
    private MainGame game;
    private MenuScreen menu;

    @Before
    public void startOnMainMenu() throws Exception {
        GlWindow.call(() -> {
            game = GlWindow.newGame();
            return null;
        });
        // Frames are rendered until a MenuScreen is current, so the cast on the next line cannot
        // meet another screen type.
        until(() -> game.getScreen() instanceof MenuScreen);
        menu = (MenuScreen) game.getScreen();
    }

    @After
    public void closeGame() throws Exception {
        GlWindow.call(() -> {
            game.dispose();
            // Clears the installed processor so none from the disposed game stays in place.
            Gdx.input.setInputProcessor(null);
            return null;
        });
    }

    @Test
    public void startShowsTheMainMenuWithTheGold() throws Exception {
        // State 2 is the main menu: every Back tap in backFromEveryStateAndTheExitDialog ends
        // there.
        assertEquals(2, menu.screenState);
        GlWindow.call(() -> {
            menu.settings.setTotalCoin(1234);
            return null;
        });
        frames(2);
        assertEquals("1234", new MenuTextProvider(menu).getText("coin"));
        // the Race button of the main scene is drawn (blue) at the centre of the window
        int[] rgb = GlWindow.call(() -> {
            game.render();
            ByteBuffer pixel = BufferUtils.newByteBuffer(4);
            // Reads one pixel at design point (-110, 100), converted as tap() does, except that y
            // is added because glReadPixels counts rows from the bottom. In a 1024x614 window
            // (zoom 1) this reads pixel (402, 407).
            Gdx.gl.glReadPixels(GlWindow.WIDTH / 2 - Math.round(110 / zoom()), GlWindow.HEIGHT / 2 + Math.round(100 / zoom()), 1, 1,
                    Gdx.gl.GL_RGBA, Gdx.gl.GL_UNSIGNED_BYTE, pixel);
            return new int[] {pixel.get(0) & 255, pixel.get(1) & 255, pixel.get(2) & 255};
        });
        // Counts as blue when blue is above 120 and red below 90; green is not checked.
        assertTrue("blue button expected, got " + rgb[0] + "," + rgb[1] + "," + rgb[2], rgb[2] > 120 && rgb[0] < 90);
    }

    @Test
    public void optionsSetControlTypeSoundMusicAndVolume() throws Exception {
        // Design coordinates have y pointing up, so positive y taps lie above the window centre.
        tap(0, -134); // Options
        until(() -> menu.screenState == 3);
        tap(150, 110); // control type 2
        assertEquals(2, menu.settings.getControlMode());
        tap(-120, 110); // control type 1 (keys on desktop)
        // The button marked control type 1 stores mode 3, not 1.
        assertEquals(3, menu.settings.getControlMode());
        tap(-170, 10); // sound off
        assertFalse(menu.settings.isSoundOn());
        tap(-170, 10); // sound on again, at half volume
        assertTrue(menu.settings.isSoundOn());
        assertEquals(0.5f, menu.settings.getSoundVolume(), 0.001f);
        tap(360, 10); // sound volume up
        // Volume moves in steps of 0.1 per tap, here 0.5 to 0.6.
        assertEquals(0.6f, menu.settings.getSoundVolume(), 0.001f);
        tap(-170, -90); // music off
        assertFalse(menu.settings.isMusicOn());
        tap(-50, -90); // music volume down switches the music on again
        assertTrue(menu.settings.isMusicOn());
        assertEquals(0.7f, menu.settings.getMusicVolume(), 0.001f);
    }

    @Test
    public void bikeBrowseAndBuyALockedBikeWithGold() throws Exception {
        GlWindow.call(() -> {
            menu.settings.setTotalCoin(6000);
            return null;
        });
        tap(0, 22); // Bikes
        until(() -> menu.screenState == 4);
        assertFalse(menu.settings.isBikeUnlocked(1));
        tap(440, 25); // next page
        // selectedIndex 1 is the second bike, which starts locked.
        until(() -> menu.selectedIndex == 1);
        assertEquals("5000 gold to unlock this bike", menu.bikeSubtitle);
        tap(390, -262); // Select: the locked bike offers itself for 5000 gold
        assertNotNull(menu.unlockBikeDialog);
        // ENTER answers Yes in the unlock dialog. The purchase then moves on to the upgrade state
        // 5 and leaves 6000 - 5000 = 1000 gold.
        key(Input.Keys.ENTER); // Yes
        until(() -> menu.screenState == 5);
        assertTrue(menu.settings.isBikeUnlocked(1));
        assertEquals(1, menu.settings.getBikeType());
        assertEquals(1000, menu.settings.getTotalCoin());
    }

    @Test
    public void upgradeEachPartForGold() throws Exception {
        GlWindow.call(() -> {
            menu.settings.setTotalCoin(1000);
            return null;
        });
        tap(0, -56); // Upgrade
        until(() -> menu.screenState == 5);
        // bike 0 starts at level 1 in every part (data/ui.bin); level 2 costs 4 x 40, 20, 10, 5
        tap(-345, -235);
        tap(-115, -235);
        tap(115, -235);
        tap(345, -235);
        assertEquals(2, menu.settings.getCurrentEngineLevel());
        assertEquals(2, menu.settings.getCurrentHandleLevel());
        assertEquals(2, menu.settings.getCurrentTiresLevel());
        assertEquals(2, menu.settings.getCurrentSuspensionLevel());
        // Level 2 costs 4 times the part's factor: 160 + 80 + 40 + 20 = 300, leaving 700.
        assertEquals(1000 - 160 - 80 - 40 - 20, menu.settings.getTotalCoin());
    }

    @Test
    public void mapsBrowseAndBuyTheLockedMap() throws Exception {
        GlWindow.call(() -> {
            menu.settings.setTotalCoin(1500);
            return null;
        });
        tap(0, 100); // Race
        until(() -> menu.screenState == 6);
        tap(440, 25); // next map
        until(() -> menu.mapIndex == 1);
        assertEquals("Need 1000 gold", menu.mapSubtitle);
        tap(400, -262); // Play: the locked map offers itself for 1000 gold
        key(Input.Keys.ENTER); // Yes
        until(() -> menu.screenState == 7);
        assertTrue(menu.settings.isTerrainUnlocked(1));
        // 1500 - 1000 = 500 gold after the map purchase.
        assertEquals(500, menu.settings.getTotalCoin());
        assertEquals(1, menu.selectedMap);
    }

    @Test
    public void stagesChooseAStageAndLoadTheRace() throws Exception {
        tap(0, 100); // Race
        until(() -> menu.screenState == 6);
        tap(400, -262); // Play map 1
        until(() -> menu.screenState == 7);
        assertEquals("Stage 1", menu.terrainPreview.title);
        // tap the first stage button of the map (already selected, so it starts)
        Actor stageButton = null;
        for (Actor actor : menu.terrainPreview.getChildren()) {
            if (actor instanceof ButtonActor) {
                stageButton = actor;
                break;
            }
        }
        // Picks a point a quarter of the way up the button in its local coordinates, where y
        // points up. stageToScreenCoordinates then gives window pixels directly, so tapScreen is
        // used without zoom.
        Vector2 point = stageButton.localToStageCoordinates(new Vector2(stageButton.getWidth() / 2, stageButton.getHeight() / 4));
        menu.stage.stageToScreenCoordinates(point);
        tapScreen(Math.round(point.x), Math.round(point.y));
        until(() -> menu.screenState == 8);
        assertEquals("data/maps0/map1.bin", LevelManager.currentMapPath);
        // racer0 matches bike type 0, the bike selected at the start.
        assertEquals("graphic/hi/racer0/racer.bin", LevelManager.racerPath);
        // The race loads over several frames; until keeps rendering, with its 30 s limit, until
        // loading is done and the screen has switched.
        until(() -> menu.isLoadFinished());
        assertTrue(game.getScreen() instanceof TrackScreen);
    }

    @Test
    public void backFromEveryStateAndTheExitDialog() throws Exception {
        // openers[i] is the button that leads to states[i]: Options to 3, Bikes to 4, Upgrade to
        // 5, Race to 6.
        float[][] openers = {{0, -134}, {0, 22}, {0, -56}, {0, 100}};
        int[] states = {3, 4, 5, 6};
        for (int i = 0; i < states.length; i++) {
            tap(openers[i][0], openers[i][1]);
            // A final copy is needed because the lambda cannot capture the changing loop index.
            final int state = states[i];
            until(() -> menu.screenState == state);
            tap(-430, 268); // Back
            until(() -> menu.screenState == 2);
        }
        tap(0, 100);
        until(() -> menu.screenState == 6);
        tap(400, -262);
        until(() -> menu.screenState == 7);
        key(Input.Keys.ESCAPE); // back key from the stages goes to the maps
        until(() -> menu.screenState == 6);
        tap(-430, 268);
        until(() -> menu.screenState == 2);
        key(Input.Keys.ESCAPE); // back on the main menu asks to exit
        assertTrue(menu.dialogOpen);
        assertNotNull(menu.exitDialog.getStage());
        key(Input.Keys.ESCAPE); // No
        assertFalse(menu.dialogOpen);
        // Closing the exit dialog must reinstall the menu's own multiplexer; otherwise later taps
        // would reach the dialog's processor.
        assertEquals(menu.inputMux, Gdx.input.getInputProcessor());
    }

    @Test
    public void goldUnlocksAndUpgradesAreKeptAfterARestart() throws Exception {
        GlWindow.call(() -> {
            menu.settings.setTotalCoin(8000);
            return null;
        });
        tap(0, 22);
        until(() -> menu.screenState == 4);
        tap(440, 25);
        until(() -> menu.selectedIndex == 1);
        tap(390, -262);
        key(Input.Keys.ENTER); // buy bike 2 for 5000
        until(() -> menu.screenState == 5);
        tap(-345, -235); // engine of bike 2: level 4 to 5 for 25 x 40
        tap(-430, 268);
        until(() -> menu.screenState == 2);
        tap(0, -134);
        until(() -> menu.screenState == 3);
        tap(-170, 10); // sound off
        GlWindow.call(() -> {
            game.pause(); // the window loses focus: settings are written too
            game.dispose();
            game = new MainGame("mxmotocross", null);
            game.create();
            return null;
        });
        until(() -> game.getScreen() instanceof MenuScreen);
        GameSetting settings = GameSetting.getInstance();
        // 8000 - 5000 - 1000 = 2000 gold must survive the restart.
        assertEquals(8000 - 5000 - 1000, settings.getTotalCoin());
        assertTrue(settings.isBikeUnlocked(1));
        assertEquals(1, settings.getBikeType());
        assertEquals(5, settings.getEngineLevel(1));
        assertFalse(settings.isSoundOn());
    }

    // ---- the rules under the jobs: prices, unlock rules, saved state

    @Test
    public void aLockedBikeIsRefusedWhenGoldIsShort() throws Exception {
        GlWindow.call(() -> {
            // One gold short of the 5000 price.
            menu.settings.setTotalCoin(4999);
            return null;
        });
        tap(0, 22);
        until(() -> menu.screenState == 4);
        tap(440, 25);
        until(() -> menu.selectedIndex == 1);
        tap(390, -262);
        assertNull(menu.unlockBikeDialog);
        assertNotNull(menu.messageDialog); // "Not enough gold"
        key(Input.Keys.ENTER);
        assertEquals(4999, menu.settings.getTotalCoin());
        assertFalse(menu.settings.isBikeUnlocked(1));
        assertEquals(0, menu.settings.getBikeType());
        // The refusal keeps the user on the bike screen, state 4.
        assertEquals(4, menu.screenState);
    }

    @Test
    public void upgradesAreRefusedWhenGoldIsShortAndStopAtLevel15() throws Exception {
        GlWindow.call(() -> {
            // One gold short of the 160 that engine level 2 costs.
            menu.settings.setTotalCoin(159);
            return null;
        });
        tap(0, -56);
        until(() -> menu.screenState == 5);
        tap(-345, -235); // engine level 2 costs 160
        assertNotNull(menu.notEnoughGoldDialog);
        key(Input.Keys.ENTER);
        assertEquals(1, menu.settings.getCurrentEngineLevel());
        assertEquals(159, menu.settings.getTotalCoin());
        GlWindow.call(() -> {
            // All four parts are set to 15 and gold is made plentiful, so the refusal that follows
            // can only come from the level cap.
            menu.settings.setEngineLevel(15);
            menu.settings.setHandleLevel(15);
            menu.settings.setTiresLevel(15);
            menu.settings.setSuspensionLevel(15);
            menu.settings.setTotalCoin(1000000);
            return null;
        });
        tap(-345, -235);
        assertNotNull(menu.messageDialog); // "Max Upgrade"
        key(Input.Keys.ENTER);
        assertEquals(15, menu.settings.getCurrentEngineLevel());
        assertEquals(1000000, menu.settings.getTotalCoin());
        assertEquals("Bike with max upgrade", new MenuTextProvider(menu).getText("upgradeinfo"));
    }

    @Test
    public void aMapOpensFreeOnceThePreviousMapsAreCompleted() throws Exception {
        GlWindow.call(() -> {
            // Records a result for every stage slot of map 0; the next opening of the map list
            // then unlocks map 1.
            for (int stage = 0; stage < menu.settings.getTerrainSlots(0); stage++) {
                menu.settings.setTerrainResult(0, stage, 31f, 3);
            }
            return null;
        });
        assertFalse(menu.settings.isTerrainUnlocked(1));
        tap(0, 100);
        until(() -> menu.screenState == 6);
        assertTrue(menu.settings.isTerrainUnlocked(1));
        // The unlock earned by completion spends no gold: the total stays at 0.
        assertEquals(0, menu.settings.getTotalCoin());
    }

    @Test
    public void aLockedMapWithoutGoldOrCompletionShowsTheLockMessage() throws Exception {
        tap(0, 100);
        until(() -> menu.screenState == 6);
        tap(440, 25);
        until(() -> menu.mapIndex == 1);
        tap(400, -262);
        assertNotNull(menu.messageDialog); // "Map Lock"
        key(Input.Keys.ENTER);
        assertEquals(6, menu.screenState);
        assertFalse(menu.settings.isTerrainUnlocked(1));
    }

    @Test
    public void anUnreadableSaveStartsFreshProgress() throws Exception {
        GlWindow.call(() -> {
            game.dispose();
            // The first game is disposed before the malformed save is written under the save key,
            // and a new game then has to load it.
            Gdx.app.getPreferences("smotorState").putString("stateSave", "{not a save").flush();
            game = new MainGame("mxmotocross", null);
            game.create();
            return null;
        });
        until(() -> game.getScreen() instanceof MenuScreen);
        GameSetting settings = GameSetting.getInstance();
        assertEquals(0, settings.getTotalCoin());
        assertTrue(settings.isTerrainUnlocked(0));
        assertFalse(settings.isTerrainUnlocked(1));
        assertEquals(1, settings.getEngineLevel(0));
    }

    private static float zoom() {
        // Takes the larger of the two design-to-window ratios, so the whole 1024x614 design fits
        // the window. For a 512x307 window both ratios are 2, and a design offset of 100 becomes
        // 50 pixels.
        return Math.max(614f / GlWindow.HEIGHT, 1024f / GlWindow.WIDTH);
    }

    /** Taps the scene point (x, y) of the 1024x614 design space, then lets a few frames pass. */
    private void tap(float x, float y) throws Exception {
        // Screen y grows downward, so the design y is subtracted from the centre. Design (0, 100)
        // in a 1024x614 window lands on pixel (512, 207).
        tapScreen(Math.round(GlWindow.WIDTH / 2f + x / zoom()), Math.round(GlWindow.HEIGHT / 2f - y / zoom()));
    }

    private void tapScreen(final int x, final int y) throws Exception {
        GlWindow.call(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            // A press and release at the same point with pointer 0 and the left button make one
            // click.
            input.touchDown(x, y, 0, Input.Buttons.LEFT);
            input.touchUp(x, y, 0, Input.Buttons.LEFT);
            return null;
        });
        frames(3);
    }

    private void key(final int keycode) throws Exception {
        GlWindow.call(() -> {
            // The processor is looked up again for keyUp, so if keyDown opened or closed a dialog
            // that swapped processors, the release goes to the new one.
            Gdx.input.getInputProcessor().keyDown(keycode);
            Gdx.input.getInputProcessor().keyUp(keycode);
            return null;
        });
        frames(3);
    }

    private void frames(final int count) throws Exception {
        GlWindow.call(() -> {
            for (int i = 0; i < count; i++) {
                game.render();
            }
            return null;
        });
    }

    /**
     * Renders one frame per frame of the window until the condition holds, so the game sees real
     * frame times; fails after 30 seconds.
     */
    private void until(final BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time. Each pass renders one frame and tests the condition in
        // the same call, so the test sees state right after a frame.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            boolean reached = GlWindow.call(() -> {
                game.render();
                return condition.getAsBoolean();
            });
            if (reached) {
                return;
            }
        }
        // Reached only when 30 s pass without the condition holding.
        fail("condition not reached in 30 s");
    }
}
