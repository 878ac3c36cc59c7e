// Stand-in for the Spine 2.x skinned mesh attachment type: the project only tests for it (meshes
// are not read by this stand-in's SkeletonJson).
package com.esotericsoftware.spine.attachments;

public class SkinnedMeshAttachment extends Attachment {
    public SkinnedMeshAttachment(String name) {
        super(name);
    }
}
