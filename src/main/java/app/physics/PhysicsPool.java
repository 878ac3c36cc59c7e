/*
 * Computes extents of Box2D fixtures and bodies from their shapes' vertices in local shape
 * coordinates, caching results per Shape object. getVertices is the only method that fills
 * shapeCache, storing copied vertices with width, height and min/max values. Every other getter
 * reads an entry when present and otherwise recomputes through computeVertices. Circles become the
 * four corners of their bounding square, edges their two end points, and chains and polygons their
 * own vertices; other types throw IllegalArgumentException.
 */
package app.physics;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import geometry.VertexMath;
import net.dermetfan.utils.math.MathUtils;

public abstract class PhysicsPool {
    /**
     * Keyed by the Shape object. Nothing here removes entries, so a shape changed after caching
     * keeps returning its stored values.
     */
    public static final ObjectMap<Shape, ShapeEntry> shapeCache = new ObjectMap<>();
    /**
     * When caching is off or the map has reached maxCacheSize, getVertices still returns vertices
     * but stores nothing.
     */
    private static boolean cacheEnabled = true;
    private static int maxCacheSize = Integer.MAX_VALUE;
    /**
     * Shared scratch vectors. An edge result is these very objects, and the next edge or circle
     * computation overwrites them.
     */
    private static final Vector2 scratchA = new Vector2();
    private static final Vector2 scratchB = new Vector2();

    /**
     * Height is max y minus min y. Example: a polygon with y values -0.5 and 1.5 gives 2.0.
     */
    public static float getFixtureHeight(Fixture fixture) {
        Shape shape = fixture.getShape();
        ShapeEntry entry = shapeCache.get(shape);
        if (entry != null) return entry.height;
        float[] ys = VertexMath.yCoords(computeVertices(shape));
        return Math.abs(MathUtils.max(ys) - MathUtils.min(ys));
    }

    /**
     * Largest x over all fixtures. A body with no fixtures returns negative infinity. Example:
     * fixtures reaching x = 1 and x = 3 give 3.
     */
    public static float getMaxX(Body body) {
        float max = Float.NEGATIVE_INFINITY;
        for (Fixture f : body.getFixtureList()) {
            Shape shape = f.getShape();
            ShapeEntry entry = shapeCache.get(shape);
            float val;
            if (entry != null) {
                val = entry.maxX;
            } else {
                val = MathUtils.max(VertexMath.xCoords(computeVertices(shape)));
            }
            if (val > max) max = val;
        }
        return max;
    }

    /**
     * Smallest x over all fixtures; a body with no fixtures returns positive infinity.
     */
    public static float getMinX(Body body) {
        float min = Float.POSITIVE_INFINITY;
        for (Fixture f : body.getFixtureList()) {
            Shape shape = f.getShape();
            ShapeEntry entry = shapeCache.get(shape);
            float val;
            if (entry != null) {
                val = entry.minX;
            } else {
                val = MathUtils.min(VertexMath.xCoords(computeVertices(shape)));
            }
            if (val < min) min = val;
        }
        return min;
    }

    /**
     * Largest y over all fixtures, or negative infinity when the body has none.
     */
    public static float getMaxY(Body body) {
        float max = Float.NEGATIVE_INFINITY;
        for (Fixture f : body.getFixtureList()) {
            Shape shape = f.getShape();
            ShapeEntry entry = shapeCache.get(shape);
            float val;
            if (entry != null) {
                val = entry.maxY;
            } else {
                val = MathUtils.max(VertexMath.yCoords(computeVertices(shape)));
            }
            if (val > max) max = val;
        }
        return max;
    }

    /**
     * Smallest y over all fixtures, or positive infinity when the body has none.
     */
    public static float getMinY(Body body) {
        float min = Float.POSITIVE_INFINITY;
        for (Fixture f : body.getFixtureList()) {
            Shape shape = f.getShape();
            ShapeEntry entry = shapeCache.get(shape);
            float val;
            if (entry != null) {
                val = entry.minY;
            } else {
                val = MathUtils.min(VertexMath.yCoords(computeVertices(shape)));
            }
            if (val < min) min = val;
        }
        return min;
    }

    /**
     * On a cache hit it returns the stored array, which every caller shares. On a miss it returns
     * the freshly computed array, not the stored copies; for an edge that array holds the scratch
     * vectors.
     */
    public static Vector2[] getVertices(Fixture fixture) {
        Shape shape = fixture.getShape();
        ShapeEntry entry = shapeCache.get(shape);
        if (entry != null) {
            return entry.vertices;
        }

        Vector2[] v = computeVertices(shape);
        if (!cacheEnabled || shapeCache.size >= maxCacheSize) return v;

        // A new array holding copies of the vectors returned, which for edges are the scratch
        // vectors that the next call overwrites.
        Vector2[] copy = new Vector2[v.length];
        for (int i = 0; i < v.length; i++) copy[i] = v[i].cpy();
        // Each extent recomputes vertices from the same shape, so the values match the copies
        // stored alongside them.
        float[] xs = VertexMath.xCoords(computeVertices(shape));
        float width = Math.abs(MathUtils.max(xs) - MathUtils.min(xs));
        float[] ys = VertexMath.yCoords(computeVertices(shape));
        float height = Math.abs(MathUtils.max(ys) - MathUtils.min(ys));
        float minX = MathUtils.min(VertexMath.xCoords(computeVertices(shape)));
        float maxX = MathUtils.max(VertexMath.xCoords(computeVertices(shape)));
        float minY = MathUtils.min(VertexMath.yCoords(computeVertices(shape)));
        float maxY = MathUtils.max(VertexMath.yCoords(computeVertices(shape)));
        shapeCache.put(shape, new ShapeEntry(copy, width, height, minX, maxX, minY, maxY));
        return v;
    }

    /**
     * Circle example: centre (1, 2) and radius 0.5 give (0.5, 2.5), (0.5, 1.5), (1.5, 1.5) and
     * (1.5, 2.5), in the order top-left, bottom-left, bottom-right, top-right.
     */
    private static Vector2[] computeVertices(Shape shape) {
        switch (shape.getType()) {
            case Circle: {
                CircleShape circle = (CircleShape) shape;
                Vector2 tmp = scratchA;
                Vector2[] result = new Vector2[4];

                tmp.set(circle.getPosition().x - circle.getRadius(), circle.getPosition().y + circle.getRadius());
                // Each corner is copied out of scratchA into its own Vector2, so the result does
                // not share the scratch vector.
                result[0] = result[0] != null ? result[0].set(tmp) : new Vector2(tmp);

                tmp.set(circle.getPosition().x - circle.getRadius(), circle.getPosition().y - circle.getRadius());
                result[1] = result[1] != null ? result[1].set(tmp) : new Vector2(tmp);

                tmp.set(circle.getPosition().x + circle.getRadius(), circle.getPosition().y - circle.getRadius());
                result[2] = result[2] != null ? result[2].set(tmp) : new Vector2(tmp);

                tmp.set(circle.getPosition().x + circle.getRadius(), circle.getPosition().y + circle.getRadius());
                result[3] = result[3] != null ? result[3].set(tmp) : new Vector2(tmp);

                return result;
            }
            case Edge: {
                EdgeShape edge = (EdgeShape) shape;
                Vector2 a = scratchA;
                edge.getVertex1(a);
                Vector2 b = scratchB;
                edge.getVertex2(b);
                // Returns the scratch vectors themselves rather than copies.
                return new Vector2[] {a, b};
            }
            case Chain: {
                ChainShape chain = (ChainShape) shape;
                // Chain and polygon vertices are copied into new vectors, so callers may keep
                // them.
                Vector2[] result = new Vector2[chain.getVertexCount()];
                for (int i = 0; i < result.length; i++) {
                    if (result[i] == null) result[i] = new Vector2();
                    chain.getVertex(i, result[i]);
                }
                return result;
            }
            case Polygon: {
                PolygonShape poly = (PolygonShape) shape;
                Vector2[] outVertices = new Vector2[poly.getVertexCount()];
                for (int i = 0; i < outVertices.length; i++) {
                    if (outVertices[i] == null) outVertices[i] = new Vector2();
                    poly.getVertex(i, outVertices[i]);
                }
                return outVertices;
            }
            default:
                throw new IllegalArgumentException("Shapes of the type '" + shape.getType().name() + "' are not supported");
        }
    }

    /**
     * Works on a Shape directly; uses the cached width when present, otherwise max x minus min x.
     */
    public static float getShapeWidth(Shape shape) {
        ShapeEntry entry = shapeCache.get(shape);
        if (entry != null) return entry.width;
        float[] xs = VertexMath.xCoords(computeVertices(shape));
        return Math.abs(MathUtils.max(xs) - MathUtils.min(xs));
    }

    /**
     * Cached extents of one shape. vertexList holds a second set of copies, so changing one set
     * leaves the other unchanged.
     */
    public static final class ShapeEntry {
        public final Array<Vector2> vertexList;
        public final Vector2[] vertices;
        public final float width;
        public final float height;
        public final float minX;
        public final float maxX;
        public final float minY;
        public final float maxY;

        public ShapeEntry(Vector2[] vertices, float width, float height, float minX, float maxX, float minY, float maxY) {
            this.vertices = vertices;
            this.width = width;
            this.height = height;
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.vertexList = new Array<>(vertices.length);
            for (int i = 0; i < vertices.length; i++) {
                vertexList.add(vertices[i].cpy());
            }
        }
    }
}
