import static org.junit.Assert.assertEquals;

import org.junit.Test;

// When the time runs out the level is lost and the main menu comes back.
public class TimeOutTest {
	@Test
	public void timeOutReturnsToTheMainMenu() throws Exception {
		Phone.toMainMenu(false);
		Phone.newGame();
		Phone.press(Phone.RIGHT); // some gold, but the exit is not reached
		// An ended value of -1 marks a lost level. 25 s allows for the level's time to run out.
		Phone.waitFor("time out", 25000, () -> (Integer) Phone.get(GameData.class, "ended") == -1);
		// A lost level earns no bonus and no score, and it does not advance the level.
		assertEquals(0, GameData.getBonus());
		Phone.waitFor("main menu", 8000, () -> Phone.state() == 3 && Phone.idle());
		assertEquals(0, GameData.getLevelScores()[0]);
		assertEquals(0, GameData.getLevelIndex());
		assertEquals(10, ((Menu) Phone.get(GameScreen.class, "menu")).getAction()); // Continue
	}
}
