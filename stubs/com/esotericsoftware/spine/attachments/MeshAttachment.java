// Stand-in for the Spine 2.x mesh attachment type: the project only tests for it (meshes are not
// read by this stand-in's SkeletonJson).
package com.esotericsoftware.spine.attachments;

public class MeshAttachment extends Attachment {
    public MeshAttachment(String name) {
        super(name);
    }
}
