/*
 * Syncs bike selection in screen state 4 with the carousel: a move locks selection, and settling
 * records the index, choosing it only when unlocked.
 */
package app.menu;

/** Updates the selected bike when the bike carousel settles on a page. */
final class LevelSelectListener implements CarouselMenu.PageListener {
    final MenuScreen screen;

    LevelSelectListener(final MenuScreen owner) { screen = owner; }

    @Override
    public void onMoveStart() { if (screen.screenState != 4) return; screen.bikeSelectLocked = true; }

    @Override
    public void onPageSelected(final int index) {
        if (screen.screenState != 4) return; if (screen.pendingState != 1 && screen.pendingState != 0) return; if (screen.bikeCarousel == null) return;
        // Locked bikes still update selectedIndex and labels, so they are browsable but not
        // chosen.
        if (screen.settings.isBikeUnlocked(index)) screen.selectedBike = index;
        screen.selectedIndex = index; screen.bikeSelectLocked = false; screen.updateBikeLabels(index);
    }
}
