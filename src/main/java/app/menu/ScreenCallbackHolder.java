/*
 * Implements the locked-stage listener, keeping only a reference to its menu screen.
 */
package app.menu;

final class ScreenCallbackHolder implements LockedStageButton.LockedStageListener {
    final MenuScreen screen;

    ScreenCallbackHolder(final MenuScreen owner) {
        screen = owner;
    }
}
