/*
 * Forwards race-menu button actions to the track screen and plays the click sound at its master
 * volume; focus is ignored and cancel and scroll go unhandled.
 */
package app.menu;

import app.spine.ButtonListener;

/** Routes race-menu actions and plays click feedback. */
final class RaceInputListener extends ButtonListener {
    final TrackScreen screen;

    RaceInputListener(final TrackScreen owner) { screen = owner; }

    @Override
    public boolean onAction(final String id) { if (id == null) return false; screen.handleAction(id); return true; }

    @Override
    public boolean touchCancelled(final int x, final int y, final int p, final int b) {
        return false;
    }

    @Override
    public boolean scrolled(final float x, final float y) {
        return false;
    }

    @Override
    public void onFocus(final String id) {}

    /**
     * Empty ids make no click; any other id, null included, clicks when sound is on.
     */
    @Override
    public void onClick(final String id) { if (!"".equals(id) && screen.settings.isSoundOn()) screen.clickSound.play(screen.masterVolume); }
}
