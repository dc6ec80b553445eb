import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the real MIDlet in MicroEmulator's headless mode and drives it as a phone does.
final class Phone {
	/**
	 * Negative codes are the emulator's soft, arrow and select keys; digit keys are sent as their
	 * character codes.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static void start() {
		// The 240x320 screen here must match the copy that screen() makes. The jad supplies the
		// MIDlet's properties.
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Midlet", "--propertiesjad", "target/test-classes/game.jad"});
	}

	// Starts the MIDlet again in the same host, whose record stores it keeps.
	static void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
	}

	static DisplayAccess display() {
		return midlet().getDisplayAccess();
	}

	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			// Waits at most 100 × 20 ms = 2 s and then presses anyway.
			for (int i = 0; i < 100 && !idle(); i++) {
				Thread.sleep(20); // the game takes no key while a transition runs
			}
			display().keyPressed(key);
			// The key is held for 80 ms, and the game gets 250 ms after release to act on it.
			Thread.sleep(80);
			display().keyReleased(key);
			Thread.sleep(250);
		}
	}

	static Object get(Class<?> type, String name) {
		return field(type, null, name);
	}

	static Object field(Object object, String name) {
		return field(object.getClass(), object, name);
	}

	/**
	 * This finds only fields declared on the given class, not inherited ones. A null object reads
	 * a static field. Any reflection failure fails the test as an AssertionError.
	 */
	private static Object field(Class<?> type, Object object, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// the text a dialog shows, its lines joined by spaces
	static String text(Dialog dialog) {
		return String.join(" ", (String[]) field(dialog, "lines"));
	}

	static boolean idle() {
		return get(GameScreen.class, "transitionImage") == null;
	}

	static javax.microedition.media.Player player(int track) {
		return ((javax.microedition.media.Player[]) get(SoundManager.class, "players"))[track];
	}

	// the first record of a store, as a stream
	static java.io.DataInputStream record(String store) throws Exception {
		// With false the store must already exist or this throws. Record ids start at 1.
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
	}

	static int state() {
		return ((int[]) get(GameScreen.class, "screenState"))[0];
	}

	static Dialog dialog() {
		return (Dialog) get(GameScreen.class, "dialog");
	}

	static boolean dialogShown(int id) {
		Dialog dialog = dialog();
		return dialog != null && dialog.isVisible() && dialog.getId() == id && idle();
	}

	// A copy of the screen between two frames (the game paints under its lock; MutableImage.getData() keeps its first grab).
	static BufferedImage screen() throws ReflectiveOperationException {
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		Field lock = GameScreen.class.getDeclaredField("lock");
		lock.setAccessible(true);
		synchronized (lock.get(get(GameScreen.class, "instance"))) {
			// The copy is drawn while the lock is held so that it never catches half a frame. Its
			// RGB type drops alpha.
			BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
			copy.getGraphics().drawImage(image, 0, 0, null);
			return copy;
		}
	}

	static int pixel(int x, int y) throws ReflectiveOperationException {
		// Masking leaves 0xRRGGBB, the form the tests compare against.
		return screen().getRGB(x, y) & 0xffffff;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * The condition is polled every 20 ms. After it holds, another 100 ms passes so the screen can
	 * settle.
	 */
	static void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	// Starts the game and answers the sound prompt (select: yes, right soft: no), then waits for the main menu.
	static void toMainMenu(boolean sound) throws Exception {
		start();
		waitFor("sound prompt", 15000, () -> dialogShown(11));
		press(sound ? SELECT : SOFT_RIGHT);
		waitFor("main menu", 10000, () -> state() == 3 && idle());
	}

	// From the main menu: a new game (without saved progress) and its first level in play.
	static void newGame() throws Exception {
		choose(11);
		waitFor("the level", 10000, () -> state() == 5 && idle() && (Integer) get(GameScreen.class, "subState") == 2);
	}

	// In a list dialog: the cursor to the item and select.
	static void pick(int itemId) throws Exception {
		// At most 10 steps down. If the item is never reached, whatever item is under the cursor
		// gets selected.
		for (int i = 0; i < 10 && dialog().getItemId() != itemId; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	// Browses the main menu to the entry with the string id and chooses it.
	static void choose(int action) throws Exception {
		Menu menu = (Menu) get(GameScreen.class, "menu");
		// Like pick: at most 10 steps right, then select regardless.
		for (int i = 0; i < 10 && menu.getAction() != action; i++) {
			press(RIGHT);
		}
		press(SELECT);
	}
}
