package app.menu;

/**
 * Start-up hook MainGame runs after its batch and stage exist: init forgets any earlier callback,
 * preload has nothing to prepare, setCallback keeps the given one.
 */
public final class TrailSegment {
    private static TrailCallback callback;

    public static void init() {
        // Forgets the callback of an earlier start-up; only setCallback sets a new one.
        callback = null;
    }

    public static void preload() {
    }

    public static void setCallback(TrailCallback trailCallback) {
        callback = trailCallback;
    }
}
