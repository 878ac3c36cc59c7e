/*
 * Checks the rules a finished race rests on through GameSetting and LevelManager, each call made
 * on the render thread through GlWindow.call. Before each test, the stored progress is wiped and a
 * new GameSetting instance is built over it, so each test starts with no results. The tests cover
 * three things: the star thresholds, when a stage result replaces an earlier one, and how
 * advancing a stage moves through a map and wraps at its end.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.branora.resource.GameSetting;
import com.branora.resource.Ui;

import org.junit.Before;
import org.junit.Test;

import testsupport.GlWindow;

/** The rules a finished race rests on: stars, results kept only when better, the next stage. */
public class RaceRulesTest {
    private GameSetting settings;

    @Before
    public void freshProgress() throws Exception {
        // Order matters here: clear and flush the preferences, load the UI data the settings read,
        // then release so that the following getInstance starts from the empty preferences.
        settings = GlWindow.call(() -> {
            Gdx.app.getPreferences("smotorState").clear();
            Gdx.app.getPreferences("smotorState").flush();
            MainGame.ui = new Json().fromJson(Ui.class, Gdx.files.internal("data/ui.bin"));
            GameSetting.release();
            return GameSetting.getInstance();
        });
    }

    @Test
    public void starsAreThreeWithinParTwoWithinHalfAsLongAgainElseOne() {
        // The par is 12 s. 12 s gives 3 stars and 12.1 s gives 2. 18 s is exactly 1.5 × 12, so it
        // still gives 2, and 18.1 s falls to 1.
        assertEquals(3, TrackScreen.starsFor(12f, 12f));
        assertEquals(2, TrackScreen.starsFor(12.1f, 12f));
        assertEquals(2, TrackScreen.starsFor(18f, 12f));
        assertEquals(1, TrackScreen.starsFor(18.1f, 12f));
    }

    @Test
    public void aStageResultIsKeptOnlyWhenTheTimeIsBetter() throws Exception {
        GlWindow.call(() -> {
            // A second, slower run of the same stage changes nothing, and the completed count
            // stays 1 because a stage counts once.
            settings.setTerrainResult(0, 0, 20f, 2);
            settings.setTerrainResult(0, 0, 25f, 3); // slower: time and stars ignored
            return null;
        });
        assertEquals(20f, settings.getTerrainResultTime(0, 0), 0f);
        assertEquals(2, settings.getTerrainStar(0));
        assertEquals(1, settings.getCompletedCount(0));
        GlWindow.call(() -> {
            // A faster time replaces the stored stars even when it has fewer, here 1 in place of
            // 2.
            settings.setTerrainResult(0, 0, 15f, 1); // faster: kept, stars follow the time
            return null;
        });
        assertEquals(15f, settings.getTerrainResultTime(0, 0), 0f);
        assertEquals(1, settings.getTerrainStar(0));
        assertEquals(1, settings.getCompletedCount(0));
    }

    @Test
    public void resultsOfAMapThatLostStagesAreKeptAcrossRestarts() throws Exception {
        // The first result is saved, then map 1's stage list is cut to its first three entries so
        // the saved layout no longer fits. The next result, 30 s with 1 star, is saved over the
        // reset data and must survive one more release.
        GameSetting restarted = GlWindow.call(() -> {
            settings.setTerrainResult(0, 0, 20f, 2);
            GameSetting.saveAll();
            // map 1 now has two stages: the save no longer fits and starts over once
            MainGame.ui.stageButtonPos.put("terrain0", MainGame.ui.stageButtonPos.get("terrain0").subList(0, 3));
            GameSetting.release();
            GameSetting.getInstance().setTerrainResult(0, 0, 30f, 1);
            GameSetting.saveAll();
            GameSetting.release();
            return GameSetting.getInstance();
        });
        // 30 s and not the earlier 20 s shows that the old result was dropped and the new one was
        // kept across the restart.
        assertEquals(30f, restarted.getTerrainResultTime(0, 0), 0f);
        assertEquals(1, restarted.getCompletedCount(0));
    }

    @Test
    public void nextStageAdvancesAndTheLastStageWrapsToTheFirst() throws Exception {
        GlWindow.call(() -> {
            // Stage 0 of map index 1 advances to stage 1 (map2.bin), which is that map's final
            // stage, and the last stage reached is stored as 1.
            LevelManager.loadStage(1, 0);
            LevelManager.advanceStage();
            return null;
        });
        assertEquals(1, LevelManager.currentStage);
        assertEquals("data/maps1/map2.bin", LevelManager.currentMapPath);
        assertTrue(LevelManager.isFinalStage());
        assertEquals(1, settings.getTerrainLastStage(1));
        GlWindow.call(() -> {
            // Advancing from the final stage wraps to stage 0 (map1.bin) and stores 0 as the last
            // stage.
            LevelManager.advanceStage();
            return null;
        });
        assertEquals(0, LevelManager.currentStage);
        assertEquals("data/maps1/map1.bin", LevelManager.currentMapPath);
        assertEquals(0, settings.getTerrainLastStage(1));
    }
}
