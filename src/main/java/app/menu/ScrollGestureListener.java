/*
 * Drives a CarouselMenu from gestures: touching down locks it, stops scrolling, tells its page
 * listener a move began and records the pressed actor; panning moves the offset, and fling or pan
 * release the pressed actor.
 */
package app.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

/** Interprets drag and fling gestures on scrollable menus. */
final class ScrollGestureListener extends ActorGestureListener {
    final CarouselMenu carousel;

    ScrollGestureListener(final CarouselMenu owner) { carousel = owner; }

    /**
     * Taps do nothing; selection comes from carousel movement.
     */
    @Override
    public void tap(final InputEvent e, final float x, final float y, final int count, final int p) {}

    /**
     * The lock set here is cleared on touchUp; LevelSelectListener turns onMoveStart into a bike
     * selection lock.
     */
    @Override
    public void touchDown(final InputEvent e, final float x, final float y, final int p, final int b) { carousel.locked = true; CarouselMenu.stopScrolling(carousel); if (carousel.listener != null) carousel.listener.onMoveStart(); if (e.getTarget() instanceof Actor) carousel.pressed = e.getTarget(); }

    @Override
    public void touchUp(final InputEvent e, final float x, final float y, final int p, final int b) { carousel.locked = false; super.touchUp(e, x, y, p, b); }

    @Override
    public void fling(final InputEvent e, final float vx, final float vy, final int b) { carousel.releasePressed(); }

    @Override
    public void pan(final InputEvent e, final float x, final float y, final float dx, final float dy) {
        // Drags are ignored once the offset is more than overscroll beyond either end of the pages.
        if (carousel.offset < -carousel.overscroll) return;
        // Example: 3 pages 100 wide with overscroll 20 accept drags while the offset lies between
        // -20 and 220.
        if (carousel.offset > (carousel.pages.getChildren().size - 1) * carousel.pageWidth + carousel.overscroll) return;
        // Dragging right, a positive dx, lowers the offset.
        carousel.offset -= dx; carousel.releasePressed();
    }
}
