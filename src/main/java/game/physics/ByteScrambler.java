package game.physics;

/**
 * Scrambling of the bundled data files and saved state. Here a pass-through: data files ship as
 * plain text, so every call hands its input back unchanged.
 */
public final class ByteScrambler {
	/** The data key, set by MainGame; also read as KEY. */
	public static String key = "";
	public static String keyPrefix = "";

	public static void scramble(byte[] src, byte[] dst, byte[] key) {
		// Copies only as many bytes as the shorter array holds: 10 into 8 copies 8, and a longer
		// dst keeps its tail.
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	public static void decode(byte[] src, byte[] dst, byte[] key) {
		scramble(src, dst, key);
	}

	public static String encode(String text) {
		return text;
	}

	public static String decode(String text) {
		return text;
	}
}
