import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// A new game plays the first level to a win and on into the next.
public class LevelPlayTest {
	@Test
	public void firstLevelWonThenTheNextLoads() throws Exception {
		Phone.toMainMenu(true);
		Phone.newGame();
		// A new game starts with 150 gold and no progress.
		assertEquals(150, GameData.getGold());
		assertEquals(0, GameData.getProgress());

		// the phone's vibrator, as the host's device sees it
		final Device device = DeviceFactory.getDevice();
		final int[] vibrated = {0};
		// Wraps the device to note the vibration length, and passes every call on.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
			if (method.getName().equals("vibrate")) {
				vibrated[0] = (Integer) args[0];
			}
			return method.invoke(device, args);
		}));

		Phone.press(Phone.RIGHT, Phone.RIGHT);
		// Each pile is worth 10.
		assertEquals(170, GameData.getGold()); // two piles of gold
		assertEquals(0, GameData.getBonus());
		Phone.press(Phone.RIGHT, Phone.RIGHT); // the exit
		int bonus = GameData.getBonus();
		assertTrue(bonus > 20 && bonus <= 20 + 20); // the gold of the level and the seconds left
		assertEquals(bonus, GameData.getLevelScores()[0]);
		Phone.waitFor("win jingle", 2000, () -> Phone.player(1).getState() == Player.STARTED);
		assertTrue(vibrated[0] > 0);
		// Puts back the device so later code sees the one it had.
		DeviceFactory.setDevice(device);

		// Waits until level 1 is loaded and in play.
		Phone.waitFor("next level", 10000, () -> Phone.state() == 5 && Phone.idle() && (Integer) Phone.get(GameData.class, "playing") == 1);
		assertEquals(1, GameData.getLevelIndex());
		assertEquals(bonus, GameData.getProgress());
		assertEquals(0, GameData.getBonus());
		DataInputStream kept = Phone.record("gamedata"); // vibration, the number of levels, their best scores
		// Skips the vibration boolean and the level count.
		kept.skipBytes(5);
		assertEquals(bonus, kept.readInt());
	}
}
