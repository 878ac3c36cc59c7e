package geometry;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

/**
 * Conversions between vertex arrays and the convexity test used before polygons become Box2D
 * shapes.
 */
public final class VertexMath {
    /** Box2D's b2_maxPolygonVertices. */
    private static final int MAX_POLYGON_VERTICES = 8;

    private VertexMath() {
    }

    public static float[] xCoords(Vector2[] vertices) {
        float[] xs = new float[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            xs[i] = vertices[i].x;
        }
        return xs;
    }

    public static float[] yCoords(Vector2[] vertices) {
        float[] ys = new float[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            ys[i] = vertices[i].y;
        }
        return ys;
    }

    /**
     * True when the transformed polygon turns the same way at every corner and has no more
     * vertices than a Box2D polygon may hold, so it can become one shape without splitting.
     */
    public static boolean isConvex(Polygon polygon) {
        // Transformed vertices, so the shape is tested where position, rotation and scale put it.
        float[] vertices = polygon.getTransformedVertices();
        int count = vertices.length / 2;
        // A larger polygon cannot be one Box2D shape, so it is reported as not convex even when it
        // is.
        if (count > MAX_POLYGON_VERTICES) {
            return false;
        }
        int sign = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            int k = (i + 2) % count;
            // Cross product of edges i-j and j-k; its sign is the turn at vertex j.
            float cross = (vertices[j * 2] - vertices[i * 2]) * (vertices[k * 2 + 1] - vertices[j * 2 + 1])
                    - (vertices[j * 2 + 1] - vertices[i * 2 + 1]) * (vertices[k * 2] - vertices[j * 2]);
            // Collinear or repeated points give 0 and decide nothing, so an empty or degenerate
            // polygon counts as convex.
            if (cross != 0) {
                int turn = cross > 0 ? 1 : -1;
                if (sign != 0 && turn != sign) {
                    return false;
                }
                sign = turn;
            }
        }
        return true;
    }

    /** Pairs x0,y0,x1,y1,... into vectors. */
    public static Vector2[] toVectors(float[] vertices) {
        // An odd trailing value is dropped.
        Vector2[] result = new Vector2[vertices.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Vector2(vertices[i * 2], vertices[i * 2 + 1]);
        }
        return result;
    }

    public static float[] toFloats(Vector2[] vertices) {
        float[] result = new float[vertices.length * 2];
        for (int i = 0; i < vertices.length; i++) {
            result[i * 2] = vertices[i].x;
            result[i * 2 + 1] = vertices[i].y;
        }
        return result;
    }
}
