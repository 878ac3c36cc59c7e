/*
 * Answers the Spine widget's text, visibility and bike queries from the menu screen's state.
 * getText picks a string by screenState and path, falling back to the path itself; isSlotVisible
 * hides the carousel arrows at either end or while a carousel moves and shows the matching variant
 * of each settings toggle. Sound requests play nothing here.
 */
package app.menu;

import app.spine.SpineWidget;
import com.branora.resource.GameSetting;

/** Provides dynamic text and button states to the menu. */
final class MenuTextProvider implements SpineWidget.SpineCallback {

    final MenuScreen screen;

    MenuTextProvider(final MenuScreen owner) { screen = owner; }

    @Override
    public String getText(final String path) {
        // Coin text is checked first, so it still shows while the branch below blanks everything
        // else.
        if ("coin".equals(path)) return GameSetting.getInstance().getTotalCoinText();

        // When returning to a race with loading active or pendingState 8, every other path is
        // blank.
        if (screen.returnToRace && (screen.loadingActive || screen.pendingState == 8)) return "";

        // With no upgrade part focused (focusedPart 0), the upgrade panel shows the bike summary.
        if (screen.screenState != 7 && screen.screenState != 8) { if (screen.screenState == 6) { if ("maptitle".equals(path)) return screen.mapTitle; if ("mapinfo1".equals(path)) return screen.mapSubtitle; if ("mapinfo2".equals(path)) return screen.mapDescription; } else if (screen.screenState == 4) { if ("biketitle".equals(path)) return screen.bikeTitle; if ("bikeinfo".equals(path)) return screen.bikeSubtitle; } else if (screen.screenState == 5) { if (screen.focusedPart == 0) { if ("upgradetitle".equals(path)) return screen.localizer.get("Bike " + (screen.selectedBike + 1));
                // All four levels of selectedBike at 15 or more gives the max text; otherwise the
                // short-of-gold text needs coins below every part's cost, e.g. all levels 0 and 7
                // coins covers suspension's 5, so the select text shows.
                if ("upgradeinfo".equals(path)) { final boolean max = screen.settings.getEngineLevel(screen.selectedBike) >= 15 && screen.settings.getHandleLevel(screen.selectedBike) >= 15 && screen.settings.getTiresLevel(screen.selectedBike) >= 15 && screen.settings.getSuspensionLevel(screen.selectedBike) >= 15; if (max) return screen.localizer.get("Bike with max upgrade"); final long g = screen.settings.getTotalCoin(); return g < (screen.settings.getCurrentEngineLevel() + 1) * 40 * (screen.settings.getCurrentEngineLevel() + 1) && g < (screen.settings.getCurrentHandleLevel() + 1) * 20 * (screen.settings.getCurrentHandleLevel() + 1) && g < (screen.settings.getCurrentTiresLevel() + 1) * 10 * (screen.settings.getCurrentTiresLevel() + 1) && g < (screen.settings.getCurrentSuspensionLevel() + 1) * 5 * (screen.settings.getCurrentSuspensionLevel() + 1) ? screen.localizer.get("You don't have enough gold") : screen.localizer.get("Select an item to upgrade"); }
            } else { if ("upgradetitle".equals(path)) return screen.tempTitle; if ("upgradeinfo".equals(path)) return screen.tempText; }
        } } else { if ("sttitle".equals(path)) return screen.terrainPreview.title; if ("stinfo".equals(path)) return screen.terrainPreview.status; }
        // Unmatched paths are returned unchanged, so the widget displays the key itself.
        return path;
    }


    @Override
    public long playSound(final String id, final float volume) {
        // No sound is played for menu requests.
        return -1L;
    }

    @Override
    public int getBikeIndex() {
        // Returns the browsed index in state 4 and the chosen bike otherwise.
        return screen.screenState == 4 ? screen.selectedIndex : screen.selectedBike;
    }

    @Override
    public boolean isSlotVisible(final String id) {
        // A null id counts as visible.
        if (id == null) return true;

        if (id.equals("selectnext")) {
            // The next arrow hides while the carousel is locked or on its last page, e.g. 5 pages
            // and index 4; a missing carousel leaves it shown.
            if (screen.screenState == 6) { if (screen.mapCarousel == null) return true; if (screen.mapSelectLocked) return false; if (screen.mapIndex >= screen.mapCarousel.getPageCount() - 1) return false; }
            else if (screen.screenState == 4) { if (screen.bikeCarousel == null) return true; if (screen.bikeSelectLocked) return false; if (screen.selectedIndex >= screen.bikeCarousel.getPageCount() - 1) return false; }
        } else if (id.equals("selectback")) {
            // The back arrow mirrors this, hiding on page 0.
            if (screen.screenState == 6) { if (screen.mapCarousel == null) return true; if (screen.mapSelectLocked) return false; if (screen.mapIndex <= 0) return false; }
            else if (screen.screenState == 4) { if (screen.bikeCarousel == null) return true; if (screen.bikeSelectLocked) return false; if (screen.selectedIndex <= 0) return false; }
        }

        // Settings toggles show the on or off variant that matches the stored setting; the volume
        // buttons are reported false here. Control type 1 is stored as mode 3 on desktop, so it is
        // on whenever type 2 is not.
        if (screen.screenState == 3 || screen.screenState == 8) {
            if (id.equals("controlType1On")) return screen.settings.getControlMode() != 2; else if (id.equals("controlType1Off")) return screen.settings.getControlMode() == 2;
            else if (id.equals("controlType2Off")) return screen.settings.getControlMode() != 2; else if (id.equals("controlType2On")) return screen.settings.getControlMode() == 2;
            else if (id.equals("musicOn")) return screen.settings.isMusicOn(); else if (id.equals("musicOff")) return !screen.settings.isMusicOn();
            else if (id.equals("soundOff")) return !screen.settings.isSoundOn(); else if (id.equals("soundOn")) return screen.settings.isSoundOn();
            else if (id.equals("musicDown") || id.equals("musicUp") || id.equals("soundDown") || id.equals("soundUp")) return false;
        }
        // Any id not hidden above is visible.
        return true;
    }
}
