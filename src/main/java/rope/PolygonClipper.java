package rope;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/**
 * Scratch lists and the two tests of Sutherland-Hodgman clipping against a counter-clockwise
 * polygon, used by Rope to find the part of a fixture under water.
 */
final class PolygonClipper {
    /**
     * Static scratch shared by every clip: only one clip at a time, on one thread.
     */
    static final Array<Vector2> output = new Array<>();
    static final Array<Vector2> input = new Array<>();
    static final Array<Vector2> pool = new Array<>();
    static final Vector2 edgeTemp = new Vector2();

    private PolygonClipper() {
    }

    /** True when p lies left of the edge a to b, i.e. inside a counter-clockwise polygon. */
    static boolean isInside(Vector2 p, Vector2 a, Vector2 b) {
        // Strict, so a point exactly on the edge counts as outside.
        return (b.x - a.x) * (p.y - a.y) > (b.y - a.y) * (p.x - a.x);
    }

    /** Writes the intersection of the line through a and b with the line through s and e into out. */
    static Vector2 intersect(Vector2 a, Vector2 b, Vector2 s, Vector2 e, Vector2 out) {
        float dcX = a.x - b.x;
        float dcY = a.y - b.y;
        float dpX = s.x - e.x;
        float dpY = s.y - e.y;
        float n1 = a.x * b.y - a.y * b.x;
        float n2 = s.x * e.y - s.y * e.x;
        // Parallel lines make this 1/0, so the result is infinite or NaN.
        float n3 = 1.0F / (dcX * dpY - dcY * dpX);
        return out.set((n1 * dpX - n2 * dcX) * n3, (n1 * dpY - n2 * dcY) * n3);
    }
}
