// Stand-in for the Spine 2.x skeleton, written from this project's calls (see README,
// "Stand-ins"): an instance of SkeletonData in its setup pose (slot attachments come from the
// default skin at construction). Its position is only stored: bone world values stay relative to
// it (see Bone).
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.attachments.Attachment;

public class Skeleton {
    final SkeletonData data;
    final Array<Bone> bones = new Array<Bone>();
    final Array<Slot> slots = new Array<Slot>();
    final Array<Slot> drawOrder = new Array<Slot>();
    final Color color = new Color(1, 1, 1, 1);
    float x, y;

    public Skeleton(SkeletonData data) {
        if (data == null) throw new IllegalArgumentException("data cannot be null.");
        this.data = data;
        for (int i = 0; i < data.bones.size; i++) {
            BoneData boneData = data.bones.get(i);
            Bone parent = boneData.parent == null ? null : bones.get(data.bones.indexOf(boneData.parent, true));
            bones.add(new Bone(boneData, parent));
        }
        for (int i = 0; i < data.slots.size; i++) {
            SlotData slotData = data.slots.get(i);
            Slot slot = new Slot(slotData, this, bones.get(data.bones.indexOf(slotData.boneData, true)));
            slots.add(slot);
            drawOrder.add(slot);
        }
        setSlotsToSetupPose();
    }

    /** Bones are in parent-first order, so one pass updates every world transform. */
    public void updateWorldTransform() {
        for (int i = 0; i < bones.size; i++)
            bones.get(i).updateWorldTransform();
    }

    public void setSlotsToSetupPose() {
        for (int i = 0; i < slots.size; i++)
            slots.get(i).setToSetupPose(i);
    }

    /**
     * Only the default skin is searched; Spine 2.x looks in the skeleton's current skin first.
     */
    public Attachment getAttachment(int slotIndex, String attachmentName) {
        return data.getAttachment(slotIndex, attachmentName);
    }

    public SkeletonData getData() {
        return data;
    }

    public Bone getRootBone() {
        return bones.size == 0 ? null : bones.first();
    }

    public Array<Slot> getSlots() {
        return slots;
    }

    public Array<Slot> getDrawOrder() {
        return drawOrder;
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

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
