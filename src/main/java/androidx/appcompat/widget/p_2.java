package androidx.appcompat.widget;

/** Menu state ids, scene names and slot-type tags of the menus (this project's own code). */
public final class p_2 {
	/** Scene base names under data/menu/ per menu state 1..8. */
	private static final String[] SCENES = { "none", "main", "options", "bike", "upgrade", "maps", "stages", "loading" };
	/** Slot-type tags per slot type 2..9. */
	private static final String[] TYPES = { "button", "text", "particle", "bar", "rotate", "select", "volume", "toggle" };

	/** The load-stage id of a menu state. */
	public static int a(int state) {
		return state - 1;
	}

	/** The load-stage id of a menu state, as MainGame compares it; the same as a. */
	public static int b(int state) {
		return a(state);
	}

	public static String c(int type) {
		return TYPES[type - 2];
	}

	public static String d(int state) {
		return SCENES[state - 1];
	}

	public static String j(String prefix, int index) {
		return prefix + index;
	}
}
