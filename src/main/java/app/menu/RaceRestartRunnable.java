/*
 * Clears the completion flag, resumes the track screen after completion, then notifies its host,
 * in that order.
 */
package app.menu;

final class RaceRestartRunnable implements Runnable {
    final TrackScreen screen;

    RaceRestartRunnable(final TrackScreen owner) { screen = owner; }

    @Override
    public void run() {
        screen.completedFlag = false;
        TrackScreen.resumeAfterCompletion(screen);
        screen.notifyHost();
    }
}
