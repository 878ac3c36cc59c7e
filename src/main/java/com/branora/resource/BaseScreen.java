package com.branora.resource;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Screens subclass this and supply updateFrame, renderFrame and the state queries; render is final so every
 * subclass receives the clamped delta.
 */
public abstract class BaseScreen implements Screen {
	protected SpriteBatch batch;
	public Stage stage;
	
	/**
	 * Queues the file if needed, then calls finishLoading before get, so the returned asset is
	 * ready when this returns.
	 */
	public static Object load(Class type, String fileName) {
		loadAsset(type, fileName);
		GameAssets.getInstance().finishLoading();
		return GameAssets.getInstance().get(fileName);
	}
	
	/** Unloads the file if it is loaded; a null or never loaded name is skipped. */
	public static void unload(Class type, String fileName) {
		if (fileName != null && GameAssets.getInstance().isLoaded(fileName, type)) {
			GameAssets.getInstance().unload(fileName);
		}
	}
	
	public static void loadAsset(Class type, String fileName) {
		if (GameAssets.getInstance().isLoaded(fileName)) {
			return;
		}
		GameAssets.getInstance().load(fileName, type);
	}
	
	public static void unloadAll(Class type) {
		for (String asset : GameAssets.getInstance().getAssetNames()) {
			if (GameAssets.getInstance().isLoaded(asset, type)) {
				GameAssets.getInstance().unload(asset);
			}
		}
	}
	
	@Override
	public final void render(float delta) {
		// clamp long frames so a single step never exceeds 0.1 seconds
		if (delta > 0.1f) delta = 0.1f;
		// Order is fixed: updateFrame runs before renderFrame on every frame.
		updateFrame(delta);
		renderFrame(delta);
	}
	
	public abstract void updateFrame(float delta);

	public abstract void renderFrame(float delta);
	
	public abstract boolean isLoadFinished();
	
	public abstract int getLoadStage();
	
	public abstract boolean isModal();
}
