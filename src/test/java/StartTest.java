/*
 * Starts the MIDlet and follows it through the four logos, the sound prompt, the loading bar and
 * the main menu. Each logo is checked by a grey at the screen centre that darkens with its index,
 * with white at the corner. Answering the prompt with Select turns sound on, and the menu's first
 * player must be started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// The logos, the sound prompt answered yes, the loading bar and the menu music.
public class StartTest {
	@Test
	public void logosThenSoundPromptThenMenuWithMusic() throws Exception {
		Phone.start();
		int[] shades = {0xc8c8c8, 0xa0a0a0, 0x787878, 0x505050};
		for (int i = 0; i < 4; i++) {
			// The index is copied to a final byte because the lambda needs a fixed value to
			// compare with the byte field logoIndex.
			final byte logo = (byte) i;
			Phone.waitFor("logo " + i, 6000, () -> Phone.state() == 1 && (Byte) Phone.get(GameScreen.class, "logoIndex") == logo && Phone.idle());
			assertEquals(shades[i], Phone.pixel(120, 160));
			assertEquals(0xffffff, Phone.pixel(5, 5));
		}

		Phone.waitFor("sound prompt", 6000, () -> Phone.dialogShown(11));
		assertEquals(1, Phone.dialog().getType());
		assertEquals(ResourceLoader.getString(30), Phone.text(Phone.dialog()));
		Phone.press(Phone.SELECT);

		Phone.waitFor("loading bar", 3000, () -> Phone.state() == 2);
		// The 300 ms pause gives the bar time to draw before its pixel is checked.
		Thread.sleep(300);
		assertEquals(0xffffff, Phone.pixel(19, 285));
		Phone.waitFor("main menu", 5000, () -> Phone.state() == 3 && Phone.idle());
		assertTrue(SoundManager.isEnabled());
		assertEquals(Player.STARTED, Phone.player(0).getState());
	}
}
