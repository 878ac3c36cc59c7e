// Stand-in for the Spine 2.x slot, written from this project's calls (see README, "Stand-ins"),
// with this project's additions: the SlotActor the widget keeps per slot and the down/selected
// flags of its buttons.
package com.esotericsoftware.spine;

import app.spine.SlotActor;
import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.spine.attachments.Attachment;

public class Slot {
    final SlotData data;
    final Bone bone;
    final Skeleton skeleton;
    final Color color = new Color();
    Attachment attachment;
    private SlotActor slotActor;
    /** Set while a button slot is held. */
    public boolean down;
    /** Marks a selectable slot as chosen. */
    public boolean selected;

    /**
     * Unlike Spine 2.x, the constructor leaves the setup pose unapplied; Skeleton applies it
     * afterwards.
     */
    public Slot(SlotData data, Skeleton skeleton, Bone bone) {
        this.data = data;
        this.skeleton = skeleton;
        this.bone = bone;
    }

    /** Setup colour and the setup attachment from the skin. */
    void setToSetupPose(int slotIndex) {
        color.set(data.color);
        attachment = data.attachmentName == null ? null : skeleton.data.getAttachment(slotIndex, data.attachmentName);
    }

    public SlotData getData() {
        return data;
    }

    public Bone getBone() {
        return bone;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    /** Mutable: animations and callers tint through it. */
    public Color getColor() {
        return color;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public SlotActor getSlotActor() {
        return slotActor;
    }

    public void setSlotActor(SlotActor slotActor) {
        this.slotActor = slotActor;
    }

    public String toString() {
        return data.name;
    }
}
