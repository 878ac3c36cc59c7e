/*
 * Reacts to map carousel paging only while the screen is in state 6 and has a map carousel.
 * Selection is locked when a move starts. When a page settles, its index becomes mapIndex, the map
 * labels are refreshed, and selection is unlocked.
 */
package app.menu;

final class StageSelectCallback implements CarouselMenu.PageListener {
    final MenuScreen screen;

    StageSelectCallback(MenuScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onPageSelected(int index) {
        if (this.screen.screenState != 6) return;
        if (this.screen.mapCarousel == null) return;
        this.screen.mapIndex = index;
        this.screen.updateMapLabels(index);

        this.screen.mapSelectLocked = false;
    }

    @Override
    public void onMoveStart() {
        if (this.screen.screenState != 6) return;
        this.screen.mapSelectLocked = true;
    }
}
