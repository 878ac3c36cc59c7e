package com.branora.mxmotocross;

import app.menu.MainGame;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Desktop start: the game in a window, with no Android host. */
public final class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("MX Motocross");
        config.setWindowedMode(1280, 768);
        // MainActivity passes itself here as the host; on the desktop there is none, so null.
        new Lwjgl3Application(new MainGame(MainActivity.key, null), config);
    }
}
