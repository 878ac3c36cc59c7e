package k0;

/** The callback MainGame hands to l0.TrailSegment at start-up; it carries no behaviour. */
public class TrailCallback {
}
