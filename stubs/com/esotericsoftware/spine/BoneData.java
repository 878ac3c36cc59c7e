// Stand-in for the Spine 2.x bone setup data, written from this project's calls (see README,
// "Stand-ins"): name, parent and setup pose of a bone as read by SkeletonJson.
package com.esotericsoftware.spine;

public class BoneData {
    final String name;
    final BoneData parent;
    float x, y, rotation, scaleX = 1, scaleY = 1;

    /**
     * A null name is accepted here; Spine 2.x throws IllegalArgumentException.
     */
    public BoneData(String name, BoneData parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }
}
