// What the levels dialog shows beside its list, and the level chosen there.
final class LevelSelector {
	private static String[] texts;
	private static final int[] chosen = {-1};

	// the info panel of every level: its best score, time limit and target
	public static void load() {
		final int[] scores = GameData.getLevelScores();
		texts = new String[scores.length];
		for(int i = 0; i < scores.length; i++) {
			texts[i] = ResourceLoader.getString(47) + ": " + scores[i] + "  " + ResourceLoader.getString(44) + ": " + GameData.levelInfo[i][1]
					+ " s  " + ResourceLoader.getString(48) + ": " + GameData.levelInfo[i][2];
		}
		chosen[0] = -1;
	}

	// the panel texts by level, and where the dialog writes the level chosen
	public static Object[] getInfo() {
		return new Object[] {texts, chosen};
	}

	// makes the level chosen in the dialog the one played next
	public static void advance() {
		if(chosen[0] >= 0) {
			GameData.setPosition(chosen[0], GameData.getProgress());
		}
		chosen[0] = -1;
	}

	public static void reset() {
		chosen[0] = -1;
	}

	public static void release() {
		texts = null;
	}
}
