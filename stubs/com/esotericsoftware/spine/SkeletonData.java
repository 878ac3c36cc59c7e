// Stand-in for the Spine 2.x skeleton setup data, written from this project's calls (see README,
// "Stand-ins"): bones (parents first), slots (draw order), the default skin's attachments per
// slot, events and animations, as read by SkeletonJson.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.spine.attachments.Attachment;

public class SkeletonData {
    String name;
    final Array<BoneData> bones = new Array<BoneData>();
    final Array<SlotData> slots = new Array<SlotData>();
    /** Default skin: per slot index, attachment name to attachment. */
    final Array<ObjectMap<String, Attachment>> skin = new Array<ObjectMap<String, Attachment>>();
    final Array<EventData> events = new Array<EventData>();
    final Array<Animation> animations = new Array<Animation>();

    /**
     * A null name finds nothing here (-1 or null), where Spine 2.x's find methods throw
     * IllegalArgumentException.
     */
    public int findBoneIndex(String boneName) {
        for (int i = 0; i < bones.size; i++)
            if (bones.get(i).name.equals(boneName)) return i;
        return -1;
    }

    public int findSlotIndex(String slotName) {
        for (int i = 0; i < slots.size; i++)
            if (slots.get(i).name.equals(slotName)) return i;
        return -1;
    }

    public EventData findEvent(String eventName) {
        for (int i = 0; i < events.size; i++)
            if (events.get(i).name.equals(eventName)) return events.get(i);
        return null;
    }

    /** @return null when the default skin has no such attachment for the slot. */
    public Attachment getAttachment(int slotIndex, String attachmentName) {
        ObjectMap<String, Attachment> attachments = slotIndex < skin.size ? skin.get(slotIndex) : null;
        return attachments == null ? null : attachments.get(attachmentName);
    }

    /** @return null when there is no animation of that name. */
    public Animation findAnimation(String animationName) {
        for (int i = 0; i < animations.size; i++)
            if (animations.get(i).name.equals(animationName)) return animations.get(i);
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
