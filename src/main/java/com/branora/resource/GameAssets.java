/*
 * Holds a single, lazily created AssetManager for the game. getInstance creates it on first use;
 * release or dispose frees the loaded assets and clears the reference, so the next getInstance
 * builds a new, empty manager.
 */
package com.branora.resource;

import com.badlogic.gdx.assets.AssetManager;

/**
 * Clase para guardar cargar todos los assets y mantenerlos référenciados
 */
public final class GameAssets extends AssetManager {
    private static GameAssets instance;

    public static void release() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    public static GameAssets getInstance() {
        if (instance == null) {
            instance = new GameAssets();
        }
        return instance;
    }

    private GameAssets() {
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        // The reference is also cleared here, which covers callers that dispose the instance
        // directly rather than through release.
        instance = null;
    }
}
