package app.menu;

/**
 * Keeps the owning screen and adds no callback behaviour.
 */
final class ScreenCallbackHolder implements RateOkListener.ScreenCallback {
    final MenuScreen screen;

    ScreenCallbackHolder(final MenuScreen owner) {
        screen = owner;
    }
}
