// Stand-in for the Spine 2.x bone, written from this project's calls (see README, "Stand-ins").
// Local values are the pose; world values are computed parent first and are relative to the
// skeleton: the root's world position is its own x, y, and the skeleton position is added only
// when attachments are drawn (RegionAttachment) or by the callers.
package com.esotericsoftware.spine;

import com.badlogic.gdx.math.MathUtils;

public class Bone {
    final BoneData data;
    final Bone parent;
    float x, y, rotation, scaleX, scaleY;
    float worldX, worldY, worldRotation, worldScaleX, worldScaleY;
    float m00, m01, m10, m11;

    public Bone(BoneData data, Bone parent) {
        this.data = data;
        this.parent = parent;
        setToSetupPose();
    }

    public void setToSetupPose() {
        x = data.x;
        y = data.y;
        rotation = data.rotation;
        scaleX = data.scaleX;
        scaleY = data.scaleY;
    }

    /** Needs the parent's world values to be current. */
    public void updateWorldTransform() {
        // Here the parent's rotation and scale are always inherited and flipping is ignored,
        // whereas Spine 2.x applies BoneData's inheritRotation and inheritScale and the skeleton's
        // flipX and flipY.
        if (parent != null) {
            worldX = x * parent.m00 + y * parent.m01 + parent.worldX;
            worldY = x * parent.m10 + y * parent.m11 + parent.worldY;
            worldScaleX = parent.worldScaleX * scaleX;
            worldScaleY = parent.worldScaleY * scaleY;
            worldRotation = parent.worldRotation + rotation;
        } else {
            worldX = x;
            worldY = y;
            worldScaleX = scaleX;
            worldScaleY = scaleY;
            worldRotation = rotation;
        }
        float cos = MathUtils.cosDeg(worldRotation), sin = MathUtils.sinDeg(worldRotation);
        m00 = cos * worldScaleX;
        m10 = sin * worldScaleX;
        m01 = -sin * worldScaleY;
        m11 = cos * worldScaleY;
    }

    public BoneData getData() {
        return data;
    }

    public Bone getParent() {
        return parent;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The local scale (not multiplied by the parents'). */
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

    public float getWorldX() {
        return worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    /** In degrees. */
    public float getWorldRotation() {
        return worldRotation;
    }

    public float getWorldScaleX() {
        return worldScaleX;
    }

    public float getWorldScaleY() {
        return worldScaleY;
    }

    public float getM00() {
        return m00;
    }

    public float getM01() {
        return m01;
    }

    public float getM10() {
        return m10;
    }

    public float getM11() {
        return m11;
    }

    public String toString() {
        return data.name;
    }
}
