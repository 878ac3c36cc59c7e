/*
 * Handed to fadeTo by StageEndTask; clears the completed flags, switches the track screen to
 * completion, then calls the host activity when the final stage of the map at index stageButtonPos
 * size minus 2 ends, and whenever stage index 4 or later ends.
 */
package app.menu;

import com.branora.mxmotocross.MainActivity;

final class StageEndRunnable implements Runnable {
    final StageEndTask task;

    StageEndRunnable(final StageEndTask owner) { task = owner; }

    @Override
    public void run() {
        task.trackScreen.completedTextShown = false;
        task.trackScreen.completedFlag = false;
        TrackScreen.switchToComplete(task.trackScreen);
        if (LevelManager.isFinalStage() && LevelManager.currentMap == MainGame.ui.stageButtonPos.size() - 1 - 1 && task.trackScreen.host != null)
            ((MainActivity) task.trackScreen.host).onLastMapCompleted();
        if (LevelManager.currentStage >= 4 && task.trackScreen.host != null)
            ((MainActivity) task.trackScreen.host).onLateStageCompleted();
    }
}
