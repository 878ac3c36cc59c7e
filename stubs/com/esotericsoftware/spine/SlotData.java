// Stand-in for the Spine 2.x slot setup data, written from this project's calls (see README,
// "Stand-ins"): name, bone, setup colour, setup attachment and blend mode of a slot.
package com.esotericsoftware.spine;

import com.badlogic.gdx.graphics.Color;

public class SlotData {
    final String name;
    final BoneData boneData;
    final Color color = new Color(1, 1, 1, 1);
    String attachmentName;
    BlendMode blendMode = BlendMode.normal;

    /**
     * A null name or bone is accepted here; Spine 2.x throws.
     */
    public SlotData(String name, BoneData boneData) {
        this.name = name;
        this.boneData = boneData;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public String toString() {
        return name;
    }
}
