/*
 * Plays level 0 with four right presses until level 1 is reached, leaves it, turns vibration and
 * sound off, exits the MIDlet, then restarts and checks that those settings, the gold, the level
 * index and the score are all back. After the restart it checks the records dialog, Continue,
 * picking a level from the list, and then declining and accepting a new game. The helpers wait on
 * the game state and the idle flag, so each later press lands only once the screen has settled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// What a game saved survives a restart; Continue, Levels and New game work on it.
public class SavedGameTest {
	/**
	 * Opens the in-game menu with the left soft key, picks item 20, confirms the question, and
	 * returns once the main menu (state 3) is idle, allowing up to 8 s.
	 */
	private static void leaveLevel() throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("in-game menu", 3000, () -> Phone.dialogShown(3));
		Phone.pick(20);
		Phone.waitFor("leave question", 3000, () -> Phone.dialogShown(6));
		Phone.press(Phone.SELECT);
		Phone.waitFor("main menu", 8000, () -> Phone.state() == 3 && Phone.idle());
	}

	private static void inLevel(int level) throws Exception {
		// Waits up to 10 s for state 5, idle, and the playing field equal to the given level.
		Phone.waitFor("level " + level, 10000, () -> Phone.state() == 5 && Phone.idle() && (Integer) Phone.get(GameData.class, "playing") == level);
	}

	@Test
	public void savedGameSurvivesARestart() throws Exception {
		Phone.toMainMenu(true);
		Phone.newGame();
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		// The bonus is read here so that, after the restart, it can be compared with the saved
		// progress and the first level's score.
		int bonus = GameData.getBonus();
		inLevel(1);
		leaveLevel();
		Phone.choose(15);
		Phone.waitFor("options", 3000, () -> Phone.dialogShown(14));
		Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.SOFT_LEFT); // vibration and sound off
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		Phone.choose(19);
		Phone.waitFor("exit question", 3000, () -> Phone.dialogShown(12));
		Phone.press(Phone.SELECT);
		// A null game field shows the MIDlet was destroyed, so the restart begins from a fresh
		// start.
		Phone.waitFor("the MIDlet destroyed", 5000, () -> Phone.get(Midlet.class, "game") == null);

		Phone.restart();
		Phone.waitFor("sound prompt", 15000, () -> Phone.dialogShown(11));
		assertFalse(SoundManager.isEnabled());
		assertFalse(GameData.isVibrationOn());
		assertEquals(170, GameData.getGold());
		assertEquals(1, GameData.getLevelIndex());
		assertEquals(bonus, GameData.getProgress());
		// The finished level 0 keeps its score at index 0, while the saved level index has moved
		// on to 1.
		assertEquals(bonus, GameData.getLevelScores()[0]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("main menu", 10000, () -> Phone.state() == 3 && Phone.idle());

		Phone.choose(333); // the first level's goal is met: it no longer stands out
		Phone.waitFor("records", 3000, () -> Phone.dialogShown(22));
		assertArrayEquals(new boolean[] {false, true, true, true, true}, (boolean[]) Phone.field(Phone.dialog(), "enabled"));
		Phone.press(Phone.SOFT_RIGHT);

		// Action 10 continues the saved game, which resumes at level 1.
		Phone.choose(10);
		inLevel(1);
		leaveLevel();

		Phone.choose(65); // two levels unlocked, sorted by name
		Phone.waitFor("levels", 3000, () -> Phone.dialogShown(21));
		assertArrayEquals(new int[] {1, 0}, Phone.dialog().getItems());
		Phone.pick(0);
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		// Picking from the list changes only the level index: the game stays on the main menu and
		// the index becomes 0.
		assertEquals(0, GameData.getLevelIndex());

		Phone.choose(11);
		Phone.waitFor("new game question", 3000, () -> Phone.dialogShown(1));
		Phone.press(Phone.RIGHT, Phone.SELECT); // no
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		// Declining keeps the main menu and resets nothing.
		assertEquals(3, Phone.state());
		Phone.choose(11);
		Phone.waitFor("new game question", 3000, () -> Phone.dialogShown(1));
		Phone.press(Phone.SELECT);
		inLevel(0);
		// Accepting starts at level 0 with 150 gold and no progress, replacing what was saved.
		assertEquals(150, GameData.getGold());
		assertEquals(0, GameData.getProgress());
	}
}
