/*
 * A marker listener that holds the MenuScreen, which StageMap reaches by casting.
 */
package app.menu;

final class StageMapBridge implements StageMap.StageMapListener {
    final MenuScreen screen;

    StageMapBridge(MenuScreen screen) {
        super();
        this.screen = screen;
    }
}
