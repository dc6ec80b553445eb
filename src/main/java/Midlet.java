/*
 * Drives a game through the MIDlet lifecycle: the first start shows GameData, and later starts
 * create a GameScreen on its own thread or notify the existing one. Pausing hides the screen, and
 * destroying pauses it and stops it before clearing it. Shared static state is guarded by one
 * monitor.
 */
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
	private static GameScreen game;
	private static Thread gameThread;
	/**
	 * An empty array used only as the monitor for game and gameThread.
	 */
	private static final int[] lock = new int[0];
	public static int launchCount = 0;

	protected final void startApp() {
		// Only the first call shows GameData, because the counter is never reset.
		if (launchCount==0) {
			new GameData(this).show();
			launchCount++;
		} else {
			startGame();
		}
	}

	protected final void pauseApp() {
		synchronized (lock) {
			if (game!=null) {
				game.hideNotify();
			}
		}
	}

	protected final void destroyApp(boolean unconditional) {
		synchronized (lock) {
			if (game!=null) {
				try {
					GameScreen.pauseGame();
				} catch (Throwable e) {}
				try {
					// Repeats the stop request every 200 ms until isRunning reports false.
					while (GameScreen.isRunning()) {
						GameScreen.stopRunning();
						Thread.yield();
						Thread.sleep(200);
						Thread.yield();
					}
				} catch (Throwable e) {}
				gameThread = null;
				game = null;
				notifyDestroyed();
			}
		}
	}

	public void onResume() {
	}

	public void startGame() {
		synchronized (lock) {
			if (game == null) {
				game = new GameScreen(this);
				gameThread = new Thread(game);
				gameThread.start();
			} else {
				game.showNotify();
			}
		}
	}

	public void resumeGame() {
		onResume();
	}

	public void restartGame() {
		startGame();
	}
}
