package game.physics;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * Hands the map loader the atlases the asset manager loaded as the map's dependencies.
 */
public final class MapResources {
	private final AssetManager manager;

	public MapResources(AssetManager manager) {
		this.manager = manager;
	}

	/**
	 * Throws when the manager has not loaded path; the manager keeps owning the atlas.
	 */
	public TextureAtlas getAtlas(String path) {
		return manager.get(path, TextureAtlas.class);
	}
}
