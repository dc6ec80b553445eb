import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// The sound prompt answered no, then the carousel browsed and an entry chosen with the left soft key.
public class MainMenuTest {
	@Test
	public void soundOffThenBrowseAndChoose() throws Exception {
		// False: the sound prompt is answered no.
		Phone.toMainMenu(false);
		assertFalse(SoundManager.isEnabled());
		assertNotEquals(Player.STARTED, Phone.player(0).getState());

		Menu menu = (Menu) Phone.get(GameScreen.class, "menu");
		assertEquals(11, menu.getAction()); // no saved game: no Continue
		// From 11, right gives 333; two lefts go back past the first entry and wrap to the last,
		// 19.
		Phone.press(Phone.RIGHT);
		assertEquals(333, menu.getAction());
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(19, menu.getAction()); // wraps around

		// The left soft key chooses the current entry, 19, which asks about exiting.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("exit question", 3000, () -> Phone.dialogShown(12));
		// The right soft key leaves the question and the game keeps running.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		assertTrue(GameScreen.isRunning());
	}
}
