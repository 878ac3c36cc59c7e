// Stand-in for the Spine 2.x skeleton attachment: an attachment that shows a whole nested
// skeleton, which the project draws at the slot's bone.
package com.esotericsoftware.spine.attachments;

import com.esotericsoftware.spine.Skeleton;

public class SkeletonAttachment extends Attachment {
    private Skeleton skeleton;

    public SkeletonAttachment(String name) {
        super(name);
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public void setSkeleton(Skeleton skeleton) {
        this.skeleton = skeleton;
    }
}
