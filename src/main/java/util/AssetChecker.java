package util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/** Asset lookups and small formatting helpers of the menus and the race. */
public final class AssetChecker {
	public static boolean exists(String internalPath) {
		// A null path gives false rather than throwing.
		return internalPath != null && Gdx.files.internal(internalPath).exists();
	}

	/** m:ss.cc of a time in seconds. */
	public static String formatTime(float seconds) {
		// Rounded to hundredths before splitting, so 59.999 s shows 1:00.00; minutes are not
		// capped, 3600 s shows 60:00.00.
		int hundredths = Math.round(seconds * 100f);
		return String.format("%d:%02d.%02d", hundredths / 6000, hundredths / 100 % 60, hundredths % 100);
	}

	/** An Image of the region; an empty Image when the region is missing. */
	public static Image createImage(TextureRegion region) {
		return region == null ? new Image() : new Image(region);
	}
}
