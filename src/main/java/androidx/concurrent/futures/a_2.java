package androidx.concurrent.futures;

/** Codes of the settings a bar slot shows (this project's own code). */
public final class a_2 {
	/** part: 1 engine, 2 handle, 3 suspension, 4 tires, 5 music volume, 6 sound volume. */
	public static int a(int part) {
		return part;
	}
}
