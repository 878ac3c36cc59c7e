/*
 * Cancels every touch-down it sees; MessageDialog adds it as a capture listener during hide.
 */
package com.branora.resource;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class TouchBlocker extends InputListener {
    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        event.cancel();
        return false;
    }
};
