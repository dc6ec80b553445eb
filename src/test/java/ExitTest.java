import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

// Exit asks first; no keeps the menu, yes ends the game loop and the MIDlet with the progress saved.
public class ExitTest {
	@Test
	public void exitAsksThenEndsTheGame() throws Exception {
		Phone.toMainMenu(false);
		Phone.choose(19);
		Phone.waitFor("exit question", 3000, () -> Phone.dialogShown(12));
		// RIGHT moves to no before it is selected.
		Phone.press(Phone.RIGHT, Phone.SELECT); // no
		Phone.waitFor("main menu", 3000, () -> Phone.dialog().isFinished() && Phone.idle());
		assertTrue(GameScreen.isRunning());

		Phone.choose(19);
		Phone.waitFor("exit question", 3000, () -> Phone.dialogShown(12));
		Phone.press(Phone.SELECT); // yes
		// Yes ends the MIDlet: the test waits until its game field is null.
		Phone.waitFor("the MIDlet destroyed", 5000, () -> Phone.get(Midlet.class, "game") == null);
		assertEquals(false, GameScreen.isRunning());
		assertNull(Phone.get(GameScreen.class, "dialog"));
		DataInputStream saved = Phone.record("fr98a3fltfgh_55a"); // written on the way out
		// The first boolean is skipped; only the second, sound, is checked.
		saved.readBoolean();
		assertFalse(saved.readBoolean()); // sound, as the prompt was answered
	}
}
