/*
 * Spine attachment loader built on a texture atlas, with no added behaviour.
 */
package app.menu;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.attachments.AtlasAttachmentLoader;

final class AtlasLoaderB extends AtlasAttachmentLoader {
    AtlasLoaderB(final TextureAtlas atlas) { super(atlas); }
}
