import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Walls stop a move, on the map and at its edge of walls.
public class WallTest {
	private static int x() {
		return (Integer) Phone.get(GameData.class, "playerX");
	}

	private static int y() {
		return (Integer) Phone.get(GameData.class, "playerY");
	}

	@Test
	public void wallStopsAMove() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGame();
		assertEquals(1, x());
		assertEquals(1, y());
		// '8' is a digit key sent as its character code.
		Phone.press(Phone.UP, Phone.LEFT, '8'); // walls above, left and below the start
		assertEquals(1, x());
		assertEquals(1, y());
		Phone.press('6');
		assertEquals(2, x());
		// 150 starting gold plus 10 picked up on the step right.
		assertEquals(160, GameData.getGold());
	}
}
