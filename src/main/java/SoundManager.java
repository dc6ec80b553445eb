/*
 * Keeps a fixed-size table of MIDI players built from resource files and plays one at a time,
 * remembering the current index for stop and replay. init must run before addTrack, which fills
 * slots in order and ignores tracks once the table is full or uninitialized. After release, play
 * and addTrack do nothing until init runs again. All state is static and guarded by the class
 * lock.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
	private static boolean enabled = true;
	private static Player[] players;
	private static int currentIndex = 0;
	private static int count = 0;
	private static String[] names;
	private static int[] loopCounts;
	private static int[] mediaTimes;
	private static byte[][] data;

	public static synchronized void init(final int size) {
		players = new Player[size];
		names = new String[size];
		mediaTimes = new int[size];
		loopCounts = new int[size];
		data = new byte[size][0];
	}

	public static synchronized void release() {
		count = 0;

		for(int i = 0; i < players.length; i++) {
			try {
				players[i].close();
			} catch(final Exception ex) {
			}
		}
		players = null;
		names = null;
		mediaTimes = null;
		loopCounts = null;
	}

	public static synchronized void addTrack(final String name, final int type, final int loopCount) {
		if(names == null || count >= names.length) {
			return;
		}
		final String fileName = name + ".mid";
		names[count] = fileName;
		mediaTimes[count] = 0;
		loopCounts[count] = loopCount;
		// Resource bytes stay in data only while the player is built; the slot is cleared
		// afterward.
		data[count] = ResourceLoader.loadResource(fileName);
		players[count] = createPlayer(count, 0, loopCount);
		data[count] = null;
		count++;
	}

	/**
	 * Only type 0 yields a player, as MIDI; any failure returns null.
	 */
	private static Player createPlayer(final int index, final int type, final int loopCount) {
		Player player = null;
		final InputStream stream = new ByteArrayInputStream(data[index]);

		try {
			if(type == 0) {
				player = Manager.createPlayer(stream, "audio/midi");
			}
			if(player != null) {
				player.realize();
				player.setLoopCount(loopCount);
				player.prefetch();
			}
		} catch(final Exception ex) {
			player = null;
		}
		try {
			stream.close();
		} catch(final Exception e) {
		}
		return player;
	}

	public static void replay() {
		play(currentIndex);
	}

	public static synchronized void play(final int i) {
		if(!enabled || players == null) {
			return;
		}

		// A request for the track already playing is ignored rather than restarting it.
		if(i == currentIndex && players[i] != null && players[i].getState() == Player.STARTED) {
			return;
		}

		// The current track stops first, so an out-of-range index only stops playback.
		stopPlayer(currentIndex);

		if(i >= 0 && i < players.length) {
			try {
				if(players[i] == null || players[i].getState() == Player.CLOSED) {
					players[i] = createPlayer(i, mediaTimes[i], loopCounts[i]);
				}
				currentIndex = i;
				players[i].start();
			} catch(final Exception ex) {
			}
		}
	}

	public static synchronized void stop() {
		stopPlayer(-1);
	}

	// A negative index stops the current track.
	private static synchronized void stopPlayer(final int index) {
		final int i = (index >= 0) ? index : currentIndex;
		if(players != null && players.length > 0 && i >= 0 && i < players.length) {
			if(players[i] != null && players[i].getState() == Player.STARTED) {
				try {
					players[i].stop();
					// Tracks with a positive loop count rewind to start over; others resume where
					// they stopped.
					if(loopCounts[i] > 0) {
						players[i].setMediaTime(0);
					}
				} catch(final Exception ex) {
				}
			}
		}
	}

	/**
	 * Disabling stops the current track; enabling starts nothing.
	 */
	public static synchronized void setEnabled(final boolean enabled) {
		if(enabled == SoundManager.enabled) {
			return;
		}
		SoundManager.enabled = enabled;
		if(!enabled) {
			stop();
		}
	}

	public static synchronized boolean isEnabled() {
		return enabled;
	}
}
