/*
 * On the main menu, pausing stops the music and resuming starts it again. Pausing during a level
 * opens the in-game menu with one entry fewer than the eight a soft key opens. The level clock
 * stays stopped until Continue is chosen. Destroying the MIDlet stops the game loop and writes the
 * progress record with the gold gained.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

// The host pauses, resumes and destroys the MIDlet.
public class PauseTest {
	@Test
	public void pauseResumeAndDestroy() throws Exception {
		Phone.toMainMenu(true);
		Phone.midlet().pauseApp();
		assertNotEquals(Player.STARTED, Phone.player(0).getState());
		Phone.midlet().startApp();
		Phone.waitFor("music again", 3000, () -> Phone.player(0).getState() == Player.STARTED);

		Phone.newGame();
		Phone.midlet().pauseApp();
		Phone.waitFor("in-game menu", 3000, () -> Phone.dialogShown(3));
		assertEquals(7, Phone.dialog().getItems().length); // no Save
		int time = (Integer) Phone.get(GameScreen.class, "gameTime");
		Phone.midlet().startApp();
		// Half a second after resuming, gameTime has not moved, because the clock stays stopped
		// while the menu is open.
		Thread.sleep(500);
		assertEquals(time, Phone.get(GameScreen.class, "gameTime"));
		Phone.press(Phone.SELECT); // continue
		Phone.waitFor("the level", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		// One step right lands on a pile of gold, so 150 plus GOLD_VALUE 10 gives the 160 checked
		// below.
		Phone.press(Phone.RIGHT);

		Phone.midlet().destroyApp(true);
		assertFalse(GameScreen.isRunning());
		DataInputStream saved = Phone.record("fr98a3fltfgh_55a");
		saved.skipBytes(3);
		assertTrue(saved.readBoolean()); // progress
		assertEquals(160, saved.readInt()); // gold
	}
}
