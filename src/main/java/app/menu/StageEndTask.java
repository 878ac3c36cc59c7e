/*
 * Timer task that calls fadeTo with false, true, a StageEndRunnable for itself and 2000L.
 */
package app.menu;

import com.badlogic.gdx.utils.Timer;

final class StageEndTask extends Timer.Task {
    final TrackScreen trackScreen;

    StageEndTask(final TrackScreen owner) { trackScreen = owner; }

    @Override
    public void run() { trackScreen.fadeTo(false, true, new StageEndRunnable(this), 2000L); }
}
