package app.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

/** Interprets drag and fling gestures on scrollable menus. */
final class ScrollGestureListener extends ActorGestureListener {
    final CarouselMenu screen;

    ScrollGestureListener(final CarouselMenu owner) { screen = owner; }

    @Override
    public void tap(final InputEvent e, final float x, final float y, final int count, final int p) {}

    @Override
    public void touchDown(final InputEvent e, final float x, final float y, final int p, final int b) { screen.locked = true; CarouselMenu.stopScrolling(screen); if (screen.listener != null) screen.listener.onMoveStart(); if (e.getTarget() instanceof Actor) screen.pressed = e.getTarget(); }

    @Override
    public void touchUp(final InputEvent e, final float x, final float y, final int p, final int b) { screen.locked = false; super.touchUp(e, x, y, p, b); }

    @Override
    public void fling(final InputEvent e, final float vx, final float vy, final int b) { screen.releasePressed(); }

    @Override
    public void pan(final InputEvent e, final float x, final float y, final float dx, final float dy) {
        // Drags are ignored once the offset is more than dragSpeed beyond either end of the pages.
        if (screen.offset < -screen.dragSpeed) return;
        if (screen.offset > (screen.pages.getChildren().size - 1) * screen.pageWidth + screen.dragSpeed) return;
        // Drag moves the content against the finger; any pending press is dropped.
        screen.offset -= dx; screen.releasePressed();
    }
}
