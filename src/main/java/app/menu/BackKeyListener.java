/*
 * Turns key presses into menu actions: back or escape plays the click sound when enabled and sends
 * "back", while menu goes to the host activity when one is set.
 */
package app.menu;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.branora.mxmotocross.MainActivity;

/** Converts Android back and menu keys into menu navigation events. */
final class BackKeyListener extends InputListener {
    final MenuScreen screen;

    BackKeyListener(final MenuScreen owner) { screen = owner; }

    @Override
    public boolean keyDown(final InputEvent e, final int k) {
        // While a dialog is open every key is swallowed, so nothing underneath reacts.
        if (screen.dialogOpen) return true;
        if (k == Input.Keys.BACK || k == Input.Keys.ESCAPE) {
            if (screen.settings.isSoundOn()) screen.clickSound.play(screen.settings.getSoundVolume());
            screen.handleAction("back");
        } else if (k == Input.Keys.MENU && screen.platform != null)
            ((MainActivity) screen.platform).onMenuKey();
        return true;
    }
}
