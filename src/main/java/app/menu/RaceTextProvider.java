/*
 * Feeds the race Spine menu: getText maps ids to bike levels, coins, stars, times and stage labels
 * from the track screen, settings and LevelManager, and trick tallies from TrickCount; sound
 * requests go to the screen's playSound, and every slot is visible.
 */
package app.menu;

import app.spine.SpineWidget;
import util.AssetChecker;

/** Provides dynamic text, score values, and HUD sounds to the race menu. */
final class RaceTextProvider implements SpineWidget.SpineCallback {
    final TrackScreen screen;

    RaceTextProvider(final TrackScreen owner) { screen = owner; }

    /**
     * Bike level texts answer only in menuState 2, trick lines and their coins only in 5; the rest
     * answer in any state. Levels show out of 15, so engine 3 reads "Engine: 3/15". Stage labels
     * count from 1, so currentStage 2 reads "STAGE 3", while the final stage gets its own wording;
     * in state 5 maptime is blank unless on the final stage.
     */
    @Override
    public String getText(final String id) { if (screen.menuState == 2) { if ("bikestatus".equals(id)) return screen.bikeLabel; if ("engine".equals(id)) return screen.localizer.get("Engine") + ": " + screen.settings.getCurrentEngineLevel() + "/" + 15; if ("handle".equals(id)) return screen.localizer.get("Handle") + ": " + screen.settings.getCurrentHandleLevel() + "/" + 15; if ("tire".equals(id)) return screen.localizer.get("Tire") + ": " + screen.settings.getCurrentTiresLevel() + "/" + 15; if ("suspension".equals(id)) return screen.localizer.get("Suspension") + ": " + screen.settings.getCurrentSuspensionLevel() + "/" + 15; if ("stagetime".equals(id)) return screen.bestLabel; } if ("coin".equals(id)) return screen.settings.getTotalCoinText(); if ("star".equals(id)) return String.valueOf(screen.settings.getTerrainStar(LevelManager.currentMap)); if ("time".equals(id)) return screen.speedText; if ("pausetitle".equals(id)) return LevelManager.isFinalStage() ? screen.localizer.get("FINAL STAGE") : screen.localizer.get("STAGE ") + (LevelManager.currentStage + 1); if ("maptime".equals(id)) { return screen.menuState == 5 ? (LevelManager.isFinalStage() ? screen.localizer.get("MAP TIME:") + AssetChecker.formatTime(screen.settings.getTerrainTime(LevelManager.currentMap)) : "") : AssetChecker.formatTime(screen.settings.getTerrainTime(LevelManager.currentMap)); } if ("scomplete".equals(id)) return LevelManager.isFinalStage() ? screen.localizer.get("F.STAGE COMPLETE!") : screen.localizer.get("STAGE ") + (LevelManager.currentStage + 1) + " " + screen.localizer.get("COMPLETE!"); if (screen.menuState == 5) { if ("airtime".equals(id)) return screen.localizer.get("Air Time: ") + TrickCount.airSeconds + "s"; if ("backflip".equals(id)) return screen.localizer.get("Back Flips: ") + TrickCount.backFlips; if ("frontflip".equals(id)) return screen.localizer.get("Front Flips: ") + TrickCount.frontFlips; if ("frontair".equals(id)) return screen.localizer.get("Front Air: ") + TrickCount.frontAirSeconds + "s"; if ("rearair".equals(id)) return screen.localizer.get("Rear Air: ") + TrickCount.rearAirSeconds + "s"; if ("airtimecoin".equals(id)) return "+ " + TrickCount.airTimeCoins; if ("backflipcoin".equals(id)) return "+ " + TrickCount.backFlipCoins; if ("frontflipcoin".equals(id)) return "+ " + TrickCount.frontFlipCoins; if ("frontaircoin".equals(id)) return "+ " + TrickCount.frontAirCoins; if ("rearaircoin".equals(id)) return "+ " + TrickCount.rearAirCoins; }
        // Unknown ids come back unchanged.
        return id;
    }

    @Override
    public long playSound(final String id, final float volume) {
        return screen.playSound(id, volume, null, 0L);
    }

    @Override
    public int getBikeIndex() {
        // The chosen bike, whose levels the race panel's level bars show.
        return screen.settings.getBikeType();
    }

    @Override
    public boolean isSlotVisible(final String id) { return true; }
}
