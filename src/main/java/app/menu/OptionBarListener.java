/*
 * Handles clicks on StageMap's arrow button. On press, it plays the screen's click sound at the
 * configured volume when sound is on. On a release inside the arrow button, it asks LevelManager
 * to load the owner's selected stage from the screen's selected map, and requests screen state 8
 * only if loading succeeds. The screen is reached by casting the owner's listener to
 * StageMapBridge.
 */
package app.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class OptionBarListener extends ClickListener {
    final StageMap owner;

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (this.owner.listener != null) {
            MenuScreen screen = ((StageMapBridge) this.owner.listener).screen;
            if (screen.settings.isSoundOn()) {
                screen.clickSound.play(screen.settings.getSoundVolume());
            }
        }
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        // A release counts as a click only inside 0..width and 0..height of the arrow button, so
        // dragging off before lifting does nothing.
        if (x >= 0.0F && x < this.owner.arrowButton.getWidth() && y >= 0.0F && y < this.owner.arrowButton.getHeight()) {//when clicked
            if (this.owner.listener != null) {
                StageMap.StageMapListener listener = this.owner.listener;
                int selected = this.owner.selected;
                MenuScreen screen = ((StageMapBridge) listener).screen;
                // When loading fails, the screen state is left as it was.
                if (LevelManager.loadStage(screen.selectedMap, selected)) {
                    screen.requestState(8);
                }
            }
        }
        super.touchUp(event, x, y, pointer, button);
    }

    OptionBarListener(StageMap owner) {
        this.owner = owner;
    }
}
