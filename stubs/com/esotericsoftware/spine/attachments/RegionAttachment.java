// Stand-in for the Spine 2.x region attachment, written from this project's calls (see README,
// "Stand-ins"): a textured rectangle placed on its slot's bone. World vertices add the skeleton
// position to the bone's world values, which are relative to the skeleton (2.x convention).
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.Slot;

public class RegionAttachment extends Attachment {
    private TextureRegion region;
    private float x, y, scaleX = 1, scaleY = 1, rotation, width, height;
    private final Color color = new Color(1, 1, 1, 1);
    /** The four corners (bottom left, top left, top right, bottom right) in bone space. */
    private final float[] offset = new float[8];
    /** Four vertices of x, y, colour, u, v: the layout SpriteBatch.draw(Texture, float[], int, int) takes. */
    private final float[] vertices = new float[20];

    public RegionAttachment(String name) {
        super(name);
    }

    public void setRegion(TextureRegion region) {
        this.region = region;
        float u = region.getU(), v = region.getV(), u2 = region.getU2(), v2 = region.getV2();
        if (region instanceof AtlasRegion && ((AtlasRegion) region).rotate) {
            // the atlas stores the image turned a quarter clockwise
            setUV(0, u2, v2);
            setUV(1, u, v2);
            setUV(2, u, v);
            setUV(3, u2, v);
        } else {
            setUV(0, u, v2);
            setUV(1, u, v);
            setUV(2, u2, v);
            setUV(3, u2, v2);
        }
    }

    private void setUV(int corner, float u, float v) {
        vertices[corner * 5 + 3] = u;
        vertices[corner * 5 + 4] = v;
    }

    /** Recomputes the corners from the size, scale, rotation and offset (and the atlas whitespace). */
    public void updateOffset() {
        float originalWidth = region.getRegionWidth(), originalHeight = region.getRegionHeight();
        float packedWidth = originalWidth, packedHeight = originalHeight, whiteX = 0, whiteY = 0;
        if (region instanceof AtlasRegion) {
            AtlasRegion atlasRegion = (AtlasRegion) region;
            originalWidth = atlasRegion.originalWidth;
            originalHeight = atlasRegion.originalHeight;
            packedWidth = atlasRegion.packedWidth;
            packedHeight = atlasRegion.packedHeight;
            whiteX = atlasRegion.offsetX;
            whiteY = atlasRegion.offsetY;
        }
        float regionScaleX = width / originalWidth * scaleX;
        float regionScaleY = height / originalHeight * scaleY;
        float left = -width / 2 * scaleX + whiteX * regionScaleX;
        float bottom = -height / 2 * scaleY + whiteY * regionScaleY;
        float right = left + packedWidth * regionScaleX;
        float top = bottom + packedHeight * regionScaleY;
        float cos = MathUtils.cosDeg(rotation), sin = MathUtils.sinDeg(rotation);
        setCorner(0, left, bottom, cos, sin);
        setCorner(1, left, top, cos, sin);
        setCorner(2, right, top, cos, sin);
        setCorner(3, right, bottom, cos, sin);
    }

    private void setCorner(int corner, float localX, float localY, float cos, float sin) {
        offset[corner * 2] = localX * cos - localY * sin + x;
        offset[corner * 2 + 1] = localX * sin + localY * cos + y;
    }

    /** Fills the world vertices: skeleton position + bone world transform of the corners, tinted by skeleton, slot and attachment colour. */
    public float[] updateWorldVertices(Slot slot, boolean premultipliedAlpha) {
        Skeleton skeleton = slot.getSkeleton();
        Color skeletonColor = skeleton.getColor(), slotColor = slot.getColor();
        float a = skeletonColor.a * slotColor.a * color.a;
        float multiplier = premultipliedAlpha ? a : 1;
        float packed = Color.toFloatBits(MathUtils.clamp(skeletonColor.r * slotColor.r * color.r * multiplier, 0, 1),
            MathUtils.clamp(skeletonColor.g * slotColor.g * color.g * multiplier, 0, 1),
            MathUtils.clamp(skeletonColor.b * slotColor.b * color.b * multiplier, 0, 1), MathUtils.clamp(a, 0, 1));
        Bone bone = slot.getBone();
        float x = skeleton.getX() + bone.getWorldX(), y = skeleton.getY() + bone.getWorldY();
        float m00 = bone.getM00(), m01 = bone.getM01(), m10 = bone.getM10(), m11 = bone.getM11();
        for (int corner = 0; corner < 4; corner++) {
            float ox = offset[corner * 2], oy = offset[corner * 2 + 1];
            vertices[corner * 5] = ox * m00 + oy * m01 + x;
            vertices[corner * 5 + 1] = ox * m10 + oy * m11 + y;
            vertices[corner * 5 + 2] = packed;
        }
        return vertices;
    }

    public float[] getWorldVertices() {
        return vertices;
    }

    public TextureRegion getRegion() {
        return region;
    }

    public Color getColor() {
        return color;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
