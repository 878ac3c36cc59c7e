package app.menu;

/** The callback MainGame hands to TrailSegment at start-up; it carries no behaviour. */
public class TrailCallback {
}
