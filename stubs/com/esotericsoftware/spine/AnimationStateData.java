// Stand-in for the Spine 2.x animation state data, written from this project's calls (see
// README, "Stand-ins"): the skeleton data an AnimationState plays from (no mix times).
package com.esotericsoftware.spine;

public class AnimationStateData {
    final SkeletonData skeletonData;

    public AnimationStateData(SkeletonData skeletonData) {
        this.skeletonData = skeletonData;
    }

    public SkeletonData getSkeletonData() {
        return skeletonData;
    }
}
