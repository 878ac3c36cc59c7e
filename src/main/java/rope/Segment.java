package rope;

import com.badlogic.gdx.math.Vector2;

/**
 * One point of the water surface: it moves only up and down, pulled back to its rest height by a
 * damped spring and kept between restY + downLimit and restY + upLimit.
 */
final class Segment {
    private static final float STIFFNESS = 30.0F;
    private static final float DAMPING = 8.0F;

    /** x is fixed, y is the surface height. */
    final Vector2 position = new Vector2();
    float velocity;
    /** Thickness of the band in which a body counts as touching this segment. */
    final float height;
    private final float restY;
    private final float upLimit;
    private final float downLimit;

    Segment(float restY, float upLimit, float downLimit) {
        this.restY = restY;
        this.upLimit = upLimit;
        this.downLimit = downLimit;
        // E.g. upLimit 0.5 and downLimit -0.3 give height 0.8.
        this.height = upLimit - downLimit;
        this.position.y = restY;
    }

    void step(float delta) {
        velocity += (restY - position.y) * STIFFNESS * delta;
        // Capped at 1 so a frame of 0.125 s or longer stops the velocity rather than reversing it.
        velocity -= velocity * Math.min(1.0F, DAMPING * delta);
        position.y += velocity * delta;
        // Zeroing velocity at a limit keeps the point from pressing past it on later steps.
        if (position.y > restY + upLimit) {
            position.y = restY + upLimit;
            velocity = 0.0F;
        } else if (position.y < restY + downLimit) {
            position.y = restY + downLimit;
            velocity = 0.0F;
        }
    }
}
