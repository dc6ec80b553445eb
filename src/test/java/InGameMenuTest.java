import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

// A soft key in a level opens the in-game menu, and each of its entries does its job.
public class InGameMenuTest {
	private static void open() throws Exception {
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("in-game menu", 3000, () -> Phone.dialogShown(3));
	}

	// an entry that opens a dialog, and back from it to the in-game menu
	private static void entry(int item, int dialog, String text) throws Exception {
		Phone.pick(item);
		Phone.waitFor("dialog " + dialog, 3000, () -> Phone.dialogShown(dialog));
		if (text != null) {
			assertEquals(text, Phone.text(Phone.dialog()));
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("in-game menu", 3000, () -> Phone.dialogShown(3));
	}

	@Test
	public void everyEntryOfTheInGameMenu() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGame();
		open();
		// The in-game menu's item ids in order; later picks go by these ids.
		assertArrayEquals(new int[] {10, 99, 72, 333, 65, 15, 16, 20}, Phone.dialog().getItems());
		// The level's clock before the dialogs are visited.
		int time = (Integer) Phone.get(GameScreen.class, "gameTime");
		entry(99, 0, GameData.getObjectives());
		entry(333, 22, null);
		entry(65, 21, null);
		entry(15, 14, null);
		entry(16, 20, ResourceLoader.getString(102));
		assertTrue((Integer) Phone.get(GameScreen.class, "gameTime") - time < 100); // the level's clock stood still

		Phone.pick(72); // save: back to the level, the record written
		Phone.waitFor("the level", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		// The first boolean of gamedata is vibration, still on.
		assertTrue(Phone.record("gamedata").readBoolean());

		open();
		Phone.pick(10); // continue
		Phone.waitFor("the level", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		// One step right lands on a pile: 150 gold becomes 160.
		Phone.press('6');
		assertEquals(160, GameData.getGold());

		open();
		Phone.pick(20);
		Phone.waitFor("leave question", 3000, () -> Phone.dialogShown(6));
		// No goes back to the in-game menu.
		Phone.press(Phone.RIGHT, Phone.SELECT); // no
		Phone.waitFor("in-game menu", 3000, () -> Phone.dialogShown(3));
		Phone.pick(20);
		Phone.waitFor("leave question", 3000, () -> Phone.dialogShown(6));
		Phone.press(Phone.SELECT);
		Phone.waitFor("main menu", 8000, () -> Phone.state() == 3 && Phone.idle());
		DataInputStream saved = Phone.record("fr98a3fltfgh_55a");
		// Skips the bytes before the progress flag.
		saved.skipBytes(3);
		assertTrue(saved.readBoolean()); // progress
		assertEquals(160, saved.readInt()); // gold
		assertEquals(0, saved.readInt()); // level
		// After leaving, no level is loaded, so there is nothing to save.
		assertFalse(GameData.canSave());
	}
}
