package app.spine;

/** Codes of the settings a bar slot shows. */
public final class BarSetting {
	/** part: 1 engine, 2 handle, 3 suspension, 4 tires, 5 music volume, 6 sound volume. */
	public static int code(int part) {
		// The part number is itself the code, 1 to 6 as listed.
		return part;
	}
}
