/*
 * These tests drive the main menu's records, levels, options, help and about entries through
 * Phone, which runs the real MIDlet headless. Only one start, with the sound prompt answered yes,
 * serves every test, so what one test changes stays for the next. The options test leaves
 * vibration off, for example, while it turns sound back on. Each dialog is closed with the right
 * soft key, and the test waits until no transition runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// The main menu's entries and their dialogs; each test starts and ends in the main menu.
public class MenuEntriesTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu(true);
	}

	private static void back() throws Exception {
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
	}

	@Test
	public void recordsListEveryLevelAndShowItsText() throws Exception {
		Phone.choose(333);
		Phone.waitFor("records", 3000, () -> Phone.dialogShown(22));
		Dialog records = Phone.dialog();
		// The item ids are the level indices, one for each level.
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, records.getItems());
		// no best score yet: every goal is still open and stands out
		assertArrayEquals(new boolean[] {true, true, true, true, true}, (boolean[]) Phone.field(records, "enabled"));

		Phone.pick(2);
		Phone.waitFor("record info", 3000, () -> Phone.dialogShown(23));
		assertEquals(GameData.levelText(2), Phone.text(Phone.dialog()));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("records again", 3000, () -> Phone.dialogShown(22));
		// Leaving the info puts the cursor back on the item that was picked, so the list keeps its
		// place.
		assertEquals(2, Phone.dialog().getCursor());
		back();
	}

	@Test
	public void levelsListTheUnlockedLevelsAndBackingOutChangesNothing() throws Exception {
		Phone.choose(65);
		Phone.waitFor("levels", 3000, () -> Phone.dialogShown(21));
		assertEquals(6, Phone.dialog().getType());
		// A level is unlocked only when it is level 0 or the level before it has a best score
		// above zero. No level is won in this run, so only level 0 is listed.
		assertArrayEquals(new int[] {0}, Phone.dialog().getItems()); // only the first level is unlocked
		back();
		// Backing out without a choice leaves the next level to play unchanged.
		assertEquals(0, GameData.getLevelIndex());
	}

	@Test
	public void optionsTakeEffectAndAreKept() throws Exception {
		Phone.choose(15);
		Phone.waitFor("options", 3000, () -> Phone.dialogShown(14));
		assertArrayEquals(new int[] {0, 1}, Phone.dialog().getItems()); // vibration on, sound on
		// Two values are changed in the dialog, and the left soft key confirms them.
		Phone.press(Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.SOFT_LEFT);
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		assertFalse(GameData.isVibrationOn());
		assertFalse(SoundManager.isEnabled());
		assertNotEquals(Player.STARTED, Phone.player(0).getState());
		// The first boolean in the gamedata record is vibrationOn, because GameData.save writes it
		// first and setVibrationOn saves straight away.
		assertFalse(Phone.record("gamedata").readBoolean());
		DataInputStream saved = Phone.record("fr98a3fltfgh_55a");
		saved.readBoolean(); // intro seen
		assertFalse(saved.readBoolean()); // sound

		Phone.choose(15);
		Phone.waitFor("options", 3000, () -> Phone.dialogShown(14));
		// The item values differ from the first opening, which shows that the choices were kept.
		assertArrayEquals(new int[] {1, 0}, Phone.dialog().getItems());
		// Closing with the right soft key still applies the change, so the music player starts
		// again.
		Phone.press(Phone.DOWN, Phone.RIGHT, Phone.SOFT_RIGHT); // back closes it too: sound on again
		Phone.waitFor("music", 3000, () -> Phone.player(0).getState() == Player.STARTED);
		assertTrue(SoundManager.isEnabled());
	}

	@Test
	public void helpAndAboutShowTheirText() throws Exception {
		Phone.choose(16);
		Phone.waitFor("help", 3000, () -> Phone.dialogShown(0));
		assertEquals(ResourceLoader.getString(28), Phone.text(Phone.dialog()));
		back();

		Phone.choose(17);
		Phone.waitFor("about", 3000, () -> Phone.dialogShown(0));
		assertTrue(Phone.text(Phone.dialog()).startsWith("Gold Run version 1.0.0. "));
		back();
	}
}
