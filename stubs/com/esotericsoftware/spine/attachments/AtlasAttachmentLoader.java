// Stand-in for the Spine 2.x attachment loader that takes regions from a libGDX TextureAtlas,
// written from this project's calls (see README, "Stand-ins").
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;

public class AtlasAttachmentLoader {
    private final TextureAtlas atlas;

    public AtlasAttachmentLoader(TextureAtlas atlas) {
        if (atlas == null) throw new IllegalArgumentException("atlas cannot be null.");
        this.atlas = atlas;
    }

    /** A region attachment showing the atlas region named path; a missing region is an error. */
    public RegionAttachment newRegionAttachment(String name, String path) {
        AtlasRegion region = atlas.findRegion(path);
        if (region == null) throw new RuntimeException("Region not found in atlas: " + path + " (region attachment: " + name + ")");
        RegionAttachment attachment = new RegionAttachment(name);
        attachment.setRegion(region);
        return attachment;
    }
}
