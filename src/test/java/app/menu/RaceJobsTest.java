package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.Array;
import com.branora.resource.GameSetting;
import game.physics.LevelWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import testsupport.GlWindow;
import util.AssetChecker;

/**
 * The race jobs as a player does them: MainGame loads the stage chosen in the stage select, the
 * bike is ridden with the window's keys (pressed through the window's own key callback), and the
 * race scenes' buttons are tapped through the input TrackScreen installs. Tap positions are the
 * button positions of data/menu/race*.bin in their 1024x614 design space.
 */
public class RaceJobsTest {
    /** GLFW key codes of the arrow keys and Escape. */
    private static final int GLFW_UP = 265, GLFW_LEFT = 263, GLFW_ESCAPE = 256;

    /**
     * Set on the render thread in startTheFirstStage; the tests then read its screen to cast and
     * inspect it.
     */
    private MainGame game;
    private GameSetting settings;

    @Before
    public void startTheFirstStage() throws Exception {
        GlWindow.call(() -> {
            game = GlWindow.newGame();
            return null;
        });
        // The stage request below casts the screen to MenuScreen, so it must wait until the menu
        // is up.
        until(() -> game.getScreen() instanceof MenuScreen);
        GlWindow.call(() -> {
            // what the stage select's Go does for map 1, stage 1
            LevelManager.loadStage(0, 0);
            ((MenuScreen) game.getScreen()).requestState(8);
            return null;
        });
        until(() -> game.getScreen() instanceof TrackScreen);
        settings = GameSetting.getInstance();
    }

    @After
    public void closeGame() throws Exception {
        // A test that fails mid-ride leaves its keys down; releasing them here stops them carrying
        // into the next test.
        key(GLFW_UP, false);
        key(GLFW_LEFT, false);
        GlWindow.call(() -> {
            game.dispose();
            // tap() sends touches to whatever processor is installed, so clearing it keeps taps
            // away from the disposed game.
            Gdx.input.setInputProcessor(null);
            return null;
        });
    }

    @Test
    public void rideToTheFinishThenTheCompletePanelAndTheMenuShowTheResult() throws Exception {
        TrackScreen track = (TrackScreen) game.getScreen();
        assertEquals("data/maps0/map1.bin", LevelManager.currentMapPath);
        key(GLFW_UP, true);
        // Up to 30 seconds of race time at 60 frames a second.
        race(30, () -> track.completedFlag);
        key(GLFW_UP, false);
        float time = settings.getTerrainResultTime(0, 0);
        // Loose bounds: over 5 s rules out an instant finish, and under 30 s matches the race
        // limit above.
        assertTrue("stage time kept: " + time, time > 5f && time < 30f);
        assertEquals(1, settings.getCompletedCount(0));
        // On this stage all the gold comes from tricks, so the total equals the trick coins.
        assertEquals(TrickCount.coins(), settings.getTotalCoin());
        assertTrue(settings.getTotalCoin() > 0);
        assertTrue(settings.getTotalDistance() > 0.04f);
        // the end task fades in the stage-complete panel with the time and the trick counts
        race(10, () -> track.menuState == 5);
        assertEquals(AssetChecker.formatTime(time), track.speedText);
        RaceTextProvider texts = new RaceTextProvider(track);
        assertEquals("Air Time: " + TrickCount.airSeconds + "s", texts.getText("airtime"));
        assertEquals("+ " + TrickCount.airTimeCoins, texts.getText("airtimecoin"));
        assertEquals("STAGE 1 COMPLETE!", texts.getText("scomplete"));
        tap(-210, -200); // Menu
        until(() -> game.getScreen() instanceof MenuScreen && ((MenuScreen) game.getScreen()).screenState == 7);
        MenuScreen menu = (MenuScreen) game.getScreen();
        assertTrue(menu.terrainPreview.status.startsWith("Completed"));
        assertEquals(String.valueOf(settings.getTotalCoin()), new MenuTextProvider(menu).getText("coin"));
    }

    @Test
    public void nextOnTheCompletePanelRacesTheNextStage() throws Exception {
        TrackScreen track = (TrackScreen) game.getScreen();
        key(GLFW_UP, true);
        race(30, () -> track.menuState == 5);
        key(GLFW_UP, false);
        tap(210, -200); // Next
        // Two race seconds cover loading the next stage and starting the race again.
        race(2, () -> track.menuState == 1);
        assertEquals(1, LevelManager.currentStage);
        assertEquals("data/maps0/map2.bin", LevelManager.currentMapPath);
        assertFalse(track.completedFlag);
        // The timer starts again from zero for the new stage.
        assertTrue(track.speedText.startsWith("0:00."));
    }

    @Test
    public void aCrashBreaksTheRiderLooseCountsTheDeathAndRestartsTheStage() throws Exception {
        TrackScreen track = (TrackScreen) game.getScreen();
        key(GLFW_UP, true);
        key(GLFW_LEFT, true); // lean back until the rider lands on his head
        // The crash shows up as one death in the settings, within 10 race seconds.
        race(10, () -> settings.getTotalDead() == 1);
        key(GLFW_UP, false);
        key(GLFW_LEFT, false);
        assertFalse(track.completedFlag);
        // The timer text is back at its start, so the stage restarted rather than stopping on the
        // crash.
        race(5, () -> track.speedText.startsWith("0:00.0")); // the stage starts again
        assertEquals(1, settings.getTotalDead());
        assertTrue(settings.getTerrainResultTime(0, 0) < 0f); // never finished
    }

    @Test
    public void eachPauseMenuActionWorks() throws Exception {
        TrackScreen track = (TrackScreen) game.getScreen();
        GlWindow.call(() -> {
            // a key counts as just pressed until the window's next frame
            press(GLFW_ESCAPE, true);
            game.getScreen().render(1f / 60f);
            press(GLFW_ESCAPE, false);
            return null;
        });
        assertEquals(2, track.menuState);
        assertTrue(track.bestLabel.startsWith("Best: "));
        tap(-110, -140); // Resume
        assertEquals(1, track.menuState);
        key(GLFW_UP, true);
        ride(2);
        key(GLFW_UP, false);
        String ridden = track.speedText;
        tap(470, 265); // the HUD's pause button
        assertEquals(2, track.menuState);
        tap(110, -140); // Restart
        assertEquals(1, track.menuState);
        // The texts are compared as strings, which orders them by time only while both have the
        // same width.
        assertTrue(track.speedText.compareTo(ridden) < 0);
        // Upgrade and Options open their menu and lead back to a new race on the same stage
        int[][] buttons = {{-210, -215}, {0, -215}};
        int[] menus = {5, 3};
        for (int i = 0; i < buttons.length; i++) {
            tap(470, 265); // pause
            tap(buttons[i][0], buttons[i][1]);
            final int state = menus[i];
            // The lambda cannot capture the changing i, so it captures the final copy of the
            // expected state.
            until(() -> game.getScreen() instanceof MenuScreen && ((MenuScreen) game.getScreen()).screenState == state);
            tap(-430, 268); // Back returns to the race
            until(() -> game.getScreen() instanceof TrackScreen);
            // Each round trip through a menu comes back to stage 1, not to another stage.
            assertEquals("data/maps0/map1.bin", LevelManager.currentMapPath);
        }
        tap(470, 265); // pause
        tap(210, -215); // Menu
        until(() -> game.getScreen() instanceof MenuScreen && ((MenuScreen) game.getScreen()).screenState == 7);
    }

    @Test
    public void coinsPickedUpOnTheWayAreInTheStageGold() throws Exception {
        TrackScreen track = raceStage(2); // map 1, stage 3: coins along the road
        key(GLFW_UP, true);
        race(30, () -> track.completedFlag);
        key(GLFW_UP, false);
        // At least 10 coins more than the tricks earned, so they can only come from the road.
        assertTrue("gold beyond the tricks: " + settings.getTotalCoin(), settings.getTotalCoin() - TrickCount.coins() >= 10);
    }

    @Test
    public void aNightStageKeepsItsLightsAndTheWheelsThrowDust() throws Exception {
        TrackScreen track = raceStage(3); // map 1, stage 4: useBox2DLight, racer wheels with dustEnable
        key(GLFW_UP, true);
        ride(2);
        key(GLFW_UP, false);
        // Both fields are read by name through reflection, so renaming either one in TrackScreen
        // breaks this test only at run time.
        assertNotNull(((LevelWorld) field(track, "level")).getRayHandler());
        assertTrue(((Array<?>) field(track, "dust")).size > 0);
    }

    /** Races another stage of map 1 on the running race screen, as Next on the complete panel does. */
    private TrackScreen raceStage(final int stage) throws Exception {
        final TrackScreen track = (TrackScreen) game.getScreen();
        GlWindow.call(() -> {
            LevelManager.loadStage(0, stage);
            TrackScreen.resumeAfterCompletion(track);
            return null;
        });
        return track;
    }

    private static Object field(TrackScreen track, String name) throws Exception {
        // getDeclaredField searches TrackScreen itself, so a field declared only in a superclass
        // is not found.
        Field field = TrackScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(track);
    }

    /** Presses or releases a key on the render thread. */
    private static void key(final int glfwKey, final boolean down) throws Exception {
        GlWindow.call(() -> {
            press(glfwKey, down);
            return null;
        });
    }

    /** Presses or releases a key through the window's GLFW key callback. */
    private static void press(int glfwKey, boolean down) throws Exception {
        // The callback is looked up by name and GLFW signature (window, key, scancode, action,
        // mods) on the runtime class of Gdx.input.
        Method callback = Gdx.input.getClass().getDeclaredMethod("keyCallback", long.class, int.class, int.class, int.class, int.class);
        callback.setAccessible(true);
        // Action 1 is GLFW_PRESS and 0 is GLFW_RELEASE; the window handle is passed as 0.
        callback.invoke(Gdx.input, 0L, glfwKey, 0, down ? 1 : 0, 0);
    }

    /**
     * Runs the game at 60 frames a second of race time, a second per call so the timer's end task
     * gets its turn, until the condition holds; fails after the given race seconds.
     */
    private void race(int seconds, final BooleanSupplier condition) throws Exception {
        for (int second = 0; second < seconds; second++) {
            boolean reached = GlWindow.call(() -> {
                // Rendering stops as soon as the condition holds, so a race second can be shorter
                // than 60 frames.
                for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
                    game.getScreen().render(1f / 60f);
                }
                return condition.getAsBoolean();
            });
            if (reached) {
                return;
            }
            // A short wall-clock pause between race seconds, so work outside the rendered frames
            // can run before the next check.
            Thread.sleep(20);
        }
        // The condition is checked once more, so the failure message is only shown when it still
        // does not hold.
        assertTrue("condition not reached in " + seconds + " s of race", condition.getAsBoolean());
    }

    /** Runs the race for the given seconds at 60 frames a second. */
    private void ride(final int seconds) throws Exception {
        GlWindow.call(() -> {
            // Always renders seconds * 60 frames, without stopping on any condition as race does.
            for (int i = 0; i < seconds * 60; i++) {
                game.getScreen().render(1f / 60f);
            }
            return null;
        });
    }

    /**
     * The larger ratio fits the design space to the window. For example, an 800x480 window gives
     * max(614/480, 1024/800) = max(1.279, 1.28) = 1.28 design units per pixel.
     */
    private static float zoom() {
        return Math.max(614f / GlWindow.HEIGHT, 1024f / GlWindow.WIDTH);
    }

    /** Taps the scene point (x, y) of the 1024x614 design space, then lets a few frames pass. */
    private void tap(float x, float y) throws Exception {
        // Design y points up and screen y points down, hence the minus. For example, (470, 265) at
        // zoom 1.28 in 800x480 lands on pixel (767, 33).
        final int screenX = Math.round(GlWindow.WIDTH / 2f + x / zoom());
        final int screenY = Math.round(GlWindow.HEIGHT / 2f - y / zoom());
        GlWindow.call(() -> {
            InputProcessor input = Gdx.input.getInputProcessor();
            input.touchDown(screenX, screenY, 0, Input.Buttons.LEFT);
            input.touchUp(screenX, screenY, 0, Input.Buttons.LEFT);
            // A few frames let the tapped button's response take effect before the caller asserts
            // on it.
            for (int i = 0; i < 3; i++) {
                game.render();
            }
            return null;
        });
    }

    /**
     * Renders frames until the condition holds, a few at a time so the window's own frames (and
     * so the frame time MainGame reads) go on between them; fails after a minute.
     */
    private void until(final BooleanSupplier condition) throws Exception {
        // A limit of one minute of wall time, whereas race limits race time.
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            boolean reached = GlWindow.call(() -> {
                for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
                    game.render();
                }
                return condition.getAsBoolean();
            });
            if (reached) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
