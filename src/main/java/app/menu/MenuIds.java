package app.menu;

/** Menu state ids, scene names and slot-type tags of the menus. */
public final class MenuIds {
	/** Scene base names under data/menu/ per menu state 1..8. */
	private static final String[] SCENES = { "none", "main", "options", "bike", "upgrade", "maps", "stages", "loading" };
	/** Slot-type tags per slot type 2..9. */
	private static final String[] TYPES = { "button", "text", "particle", "bar", "rotate", "select", "volume", "toggle" };

	/** The load-stage id of a menu state. */
	public static int loadStage(int state) {
		// State 1 gives stage 0; e.g. the upgrade state 5 gives 4.
		return state - 1;
	}

	/** The load-stage id of a menu state, as MainGame compares it; the same as loadStage. */
	public static int screenId(int state) {
		return loadStage(state);
	}

	public static String slotType(int type) {
		// Type 2 gives "button" and 9 gives "toggle"; any other type throws.
		return TYPES[type - 2];
	}

	public static String sceneName(int state) {
		// State 1 gives "none" and 8 gives "loading"; any other state throws.
		return SCENES[state - 1];
	}

	public static String indexedKey(String prefix, int index) {
		// e.g. ("slot", 3) gives "slot3".
		return prefix + index;
	}
}
