/*
 * Handles clicks on one stage button of a StageMap. On press, it plays the click sound when sound
 * is on. On a release inside the button, only stages whose index is at most the owner's
 * completedCount respond. Tapping the stage that is already selected loads it and requests screen
 * state 8 on success. Tapping any other such stage stores it as the last stage for its map, makes
 * it the selection, and moves the arrow over the button. The screen is reached through the owner's
 * listener, cast to StageMapBridge.
 */
package app.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.branora.resource.ButtonActor;
import com.branora.resource.GameSetting;

final class OptionButtonListener extends ClickListener {
    final StageMap owner;
    final ButtonActor button;
    final int index;
    final int mapIndex;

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
        if (x >= 0.0F && x < this.button.getWidth() && y >= 0.0F && y < this.button.getHeight()) {
            if (this.owner.listener != null) {
                // With completedCount 3, stages 0 through 3 respond and stage 4 is ignored.
                if (this.owner.completedCount >= this.index) {
                    if (this.owner.selected == this.index) {
                        MenuScreen screen = ((StageMapBridge) this.owner.listener).screen;
                        if (LevelManager.loadStage(screen.selectedMap, this.index)) {
                            screen.requestState(8);
                        }
                    } else {
                        // The chosen stage is saved under mapIndex before the selection and
                        // arrow move to it.
                        GameSetting.getInstance().setLastStage(this.mapIndex, this.index);
                        // selected is set before updateSelection runs, and updateSelection is
                        // passed the top-centre point of the button.
                        this.owner.selected = this.index;
                        StageMap.updateSelection(this.owner, this.mapIndex, this.owner.selected, this.button.getX() + this.button.getWidth() / 2.0F, this.button.getY() + this.button.getHeight());
                        // The arrow is centred horizontally over the button, with its target y at
                        // the button's vertical middle.
                        this.owner.animateArrow(this.button.getX() + this.button.getWidth() / 2.0F - this.owner.arrowButton.getWidth() / 2.0F, this.button.getY() + this.button.getHeight() / 2.0F);
                    }
                }
            }
        }

        super.touchUp(event, x, y, pointer, button);
    }

    /**
     * index is this button's stage number within map mapIndex.
     */
    OptionButtonListener(StageMap owner, ButtonActor button, int index, int mapIndex) {
        this.owner = owner;
        this.button = button;
        this.index = index;
        this.mapIndex = mapIndex;
    }
}
