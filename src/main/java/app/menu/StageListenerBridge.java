/*
 * A marker listener that holds the MenuScreen, which StageButton reaches by casting.
 */
package app.menu;

final class StageListenerBridge implements StageButton.StageListener {
    final MenuScreen screen;

    StageListenerBridge(MenuScreen screen) {
        super();
        this.screen = screen;
    }
}
