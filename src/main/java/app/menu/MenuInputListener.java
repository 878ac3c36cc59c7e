/*
 * Bridges Spine button events to the menu screen: actions go to handleAction, focusing an upgrade
 * part in state 5 fills the temporary title and cost text, and clicks play the click sound and
 * step music or sound volume. Every focus event marks the layout dirty so the panel text is
 * rebuilt.
 */
package app.menu;

import app.spine.ButtonListener;
import com.badlogic.gdx.math.MathUtils;

/** Routes Spine button actions back into the menu and sets the upgrade info text. */
final class MenuInputListener extends ButtonListener {
    final MenuScreen screen;

    MenuInputListener(final MenuScreen owner) { screen = owner; }

    /**
     * A null id is reported unhandled and never reaches handleAction.
     */
    @Override
    public boolean onAction(final String id) { if (id == null) return false; screen.handleAction(id); return true; }

    @Override
    public void onFocus(final String type) {
        if (screen.screenState == 5) {
            // Cost grows with the square of the next level; for the engine it is (level + 1) × 40
            // × (level + 1), so level 2 costs 3 × 40 × 3 = 360 gold.
            if ("engine".equals(type)) { screen.tempTitle = screen.localizer.get("Engine"); final int e = screen.settings.getCurrentEngineLevel(); final int c = (e + 1) * 40 * (e + 1);
                // Level 15 or higher shows no cost; otherwise the text depends on whether total
                // coins cover the cost, e.g. 300 coins against 360 gives the need-more text.
                if (e >= 15) screen.tempText = screen.localizer.get("Max Level"); else if (screen.settings.getTotalCoin() >= c) screen.tempText = screen.localizer.get("Upgrade cost: ") + c + screen.localizer.get(" gold"); else screen.tempText = screen.localizer.get("Need ") + c + screen.localizer.get(" gold to upgrade");
                // A nonzero focusedPart makes MenuTextProvider show tempTitle and tempText in place
                // of the bike summary; the value records which part was focused.
                screen.focusedPart = 1;
            } else if ("handle".equals(type)) { screen.tempTitle = screen.localizer.get("Handle"); final int h = screen.settings.getCurrentHandleLevel(); final int c = (h + 1) * 20 * (h + 1);
                // Handle uses factor 20, so level 0 costs 20 gold.
                if (h >= 15) screen.tempText = screen.localizer.get("Max Level"); else if (screen.settings.getTotalCoin() >= c) screen.tempText = screen.localizer.get("Upgrade cost: ") + c + screen.localizer.get(" gold"); else screen.tempText = screen.localizer.get("Need ") + c + screen.localizer.get(" gold to upgrade");
                screen.focusedPart = 2;
            } else if ("tire".equals(type)) { screen.tempTitle = screen.localizer.get("Tire"); final int t = screen.settings.getCurrentTiresLevel(); final int c = (t + 1) * 10 * (t + 1);
                // Tire uses factor 10: level 4 costs 5 × 10 × 5 = 250 gold.
                if (t >= 15) screen.tempText = screen.localizer.get("Max Level"); else if (screen.settings.getTotalCoin() >= c) screen.tempText = screen.localizer.get("Upgrade cost: ") + c + screen.localizer.get(" gold"); else screen.tempText = screen.localizer.get("Need ") + c + screen.localizer.get(" gold to upgrade");
                screen.focusedPart = 3;
            } else if ("spring".equals(type)) { screen.tempTitle = screen.localizer.get("Suspension"); final int s = screen.settings.getCurrentSuspensionLevel(); final int c = (s + 1) * 5 * (s + 1);
                // Suspension uses factor 5: level 14 costs 15 × 5 × 15 = 1125 gold.
                if (s >= 15) screen.tempText = screen.localizer.get("Max Level"); else if (screen.settings.getTotalCoin() >= c) screen.tempText = screen.localizer.get("Upgrade cost: ") + c + screen.localizer.get(" gold"); else screen.tempText = screen.localizer.get("Need ") + c + screen.localizer.get(" gold to upgrade");
                screen.focusedPart = 4;
            }
        }
        // Runs for every focus in any state, not only the upgrade parts above.
        screen.layoutDirty = true;
    }

    @Override
    public boolean touchCancelled(final int x, final int y, final int p, final int b) {
        // Returning false leaves cancel and scroll events unhandled by this listener.
        return false;
    }

    @Override
    public boolean scrolled(final float x, final float y) {
        return false;
    }

    @Override
    public void onClick(final String id) {
        if (id == null) return;
        // An empty id makes no click; any other id clicks before it is matched, so unmatched ids
        // click too.
        if (!"".equals(id) && screen.settings.isSoundOn()) screen.clickSound.play(screen.settings.getSoundVolume());

        // Each press moves volume by 0.1 within 0 to 1 and switches music on, e.g. 0.05 minus 0.1
        // clamps to 0 with music still on.
        if ("musicDown".equals(id)) { screen.settings.setMusicOn(true); screen.settings.setMusicVolume(MathUtils.clamp(screen.settings.getMusicVolume() - 0.1f, 0f, 1f));
            // The menu track is started, set looping and given the new volume; a null track is
            // skipped.
            if (screen.menuMusic != null) { screen.menuMusic.play(); screen.menuMusic.setLooping(true); screen.menuMusic.setVolume(screen.settings.getMusicVolume()); }
        } else if ("musicUp".equals(id)) { screen.settings.setMusicOn(true); screen.settings.setMusicVolume(MathUtils.clamp(screen.settings.getMusicVolume() + 0.1f, 0f, 1f));
            if (screen.menuMusic != null) { screen.menuMusic.play(); screen.menuMusic.setLooping(true); screen.menuMusic.setVolume(screen.settings.getMusicVolume()); }
        } else if ("soundDown".equals(id)) { screen.settings.setSoundOn(true); screen.settings.setSoundVolume(MathUtils.clamp(screen.settings.getSoundVolume() - 0.1f, 0f, 1f));
        } else if ("soundUp".equals(id)) { screen.settings.setSoundOn(true); screen.settings.setSoundVolume(MathUtils.clamp(screen.settings.getSoundVolume() + 0.1f, 0f, 1f));
        }

    }
}
