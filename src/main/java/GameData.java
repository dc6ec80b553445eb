import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and its levels: a level is a tile map where the player picks up gold ('$')
 * and must reach the exit ('E') before the time runs out; 'X' is a wall, 'S' the start.
 */
final class GameData {
	/**
	 * This class's own record; it holds vibration and the best scores.
	 */
	private static final String RECORD_STORE = "gamedata";
	private static final int GOLD_VALUE = 10;
	private static final int END_DELAY = 2000; // how long the end of a level shows
	private static final int REPEAT_DELAY = 400; // a held direction key moves again after this

	// for each level {group 0..4, time limit in s, target points, kind}
	static int[][] levelInfo = new int[0][];
	private static char[][][] maps;
	private static int[] bestScores = new int[0];
	private static boolean vibrationOn = true;
	private static boolean busy;
	private static Midlet midlet;

	private static int gold;
	private static int levelIndex; // the level played next
	private static int progress;
	private static int bonus;

	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;

	private static char[][] map; // the level in play, null when none is loaded
	private static int playing;
	private static int playerX;
	private static int playerY;
	private static int goldPicked;
	private static int startTime;
	private static int now;
	private static int ended; // 0 while playing, 1 won, -1 out of time
	private static int endTime;
	private static int heldKey;
	private static int heldTime;
	private static BitmapFont font;

	GameData(final Midlet app) {
		midlet = app;
	}

	public final void show() {
		midlet.startGame();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static boolean isBusy() {
		return busy;
	}

	// Reads the levels and this class's own record: vibration and the best scores.
	public static void initGame() {
		final String[] lines = ResourceLoader.loadLines("levels.txt");
		int count = 0;
		for(int i = 0; i < lines.length; i++) {
			// Lines starting with a digit head a level. Every other non-empty line is a map row of
			// the level headed above it, so the file must open with a header.
			if(lines[i].length() > 0 && Character.isDigit(lines[i].charAt(0))) {
				count++;
			}
		}
		levelInfo = new int[count][];
		maps = new char[count][][];
		bestScores = new int[count];
		for(int i = 0, level = -1; i < lines.length; i++) {
			if(lines[i].length() == 0) {
				continue;
			}
			if(Character.isDigit(lines[i].charAt(0))) {
				levelInfo[++level] = ResourceLoader.parseInts(lines[i]);
				maps[level] = new char[0][];
			} else {
				// The row array grows by one for each map line.
				final char[][] rows = new char[maps[level].length + 1][];
				System.arraycopy(maps[level], 0, rows, 0, maps[level].length);
				rows[maps[level].length] = lines[i].toCharArray();
				maps[level] = rows;
			}
		}

		// Marks the record store as in use; isBusy reports this.
		busy = true;
		try {
			final RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, false);
			try {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				vibrationOn = in.readBoolean();
				// Reads at most as many scores as there are levels now. Levels with no stored
				// score keep 0 and stay locked.
				for(int i = 0, n = in.readInt(); i < n && i < count; i++) {
					bestScores[i] = in.readInt();
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch(final Exception ex) {
			// no record yet
		}
		busy = false;
	}

	public static void save() {
		busy = true;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(out);
		try {
			// Layout: a boolean for vibration, the level count as an int, then one int per level.
			// That is 5 bytes before the first score.
			data.writeBoolean(vibrationOn);
			data.writeInt(bestScores.length);
			for(int i = 0; i < bestScores.length; i++) {
				data.writeInt(bestScores[i]);
			}
		} catch(final Exception ex) {
		}
		// The record is written even when writing the data stopped partway.
		ArrayUtil.writeRecord(out.toByteArray(), RECORD_STORE);
		busy = false;
	}

	public static boolean canSave() {
		return map != null && ended == 0;
	}

	public static boolean isVibrationOn() {
		return vibrationOn;
	}

	public static void setVibrationOn(final boolean on) {
		vibrationOn = on;
		save();
	}

	public static int[] getLevelScores() {
		return bestScores;
	}

	public static String levelTitle(final int level) {
		// Each level has four strings from 100: title, text, hint, objectives. Level 2 uses 108 to
		// 111.
		return ResourceLoader.getString(100 + 4 * level);
	}

	public static String levelText(final int level) {
		return ResourceLoader.getString(101 + 4 * level);
	}

	public static String getHint() {
		return ResourceLoader.getString(102 + 4 * playing);
	}

	public static String getObjectives() {
		return ResourceLoader.getString(103 + 4 * playing) + " " + ResourceLoader.getString(48) + ": " + levelInfo[playing][2];
	}

	// A level is unlocked when it is the first or the one before it has a best score.
	private static boolean isUnlocked(final int level) {
		// A best score of 0 does not unlock the next level.
		return level == 0 || bestScores[level - 1] > 0;
	}

	// the unlocked levels of a group
	public static int[] levelValues(final int group) {
		// The first pass counts, so the second can fill an array of exactly that size.
		int count = 0;
		for(int i = 0; i < levelInfo.length; i++) {
			if(levelInfo[i][0] == group && isUnlocked(i)) {
				count++;
			}
		}
		final int[] values = new int[count];
		for(int i = 0, n = 0; i < levelInfo.length; i++) {
			if(levelInfo[i][0] == group && isUnlocked(i)) {
				values[n++] = i;
			}
		}
		return values;
	}

	public static String[] levelNames(final int group) {
		final int[] values = levelValues(group);
		final String[] names = new String[values.length];
		for(int i = 0; i < values.length; i++) {
			names[i] = levelTitle(values[i]);
		}
		return names;
	}

	// a new campaign
	public static void reset() {
		unloadLevel();
		setPosition(0, 0);
		bonus = 0;
		gold = 0;
	}

	public static void setGold(final int value) {
		gold = value;
	}

	public static int getGold() {
		return gold;
	}

	public static void setPosition(final int level, final int points) {
		levelIndex = level;
		progress = points;
	}

	public static int getLevelIndex() {
		return levelIndex;
	}

	public static void setProgress(final int points) {
		progress = points;
	}

	public static int getProgress() {
		return progress;
	}

	public static void setBonus(final int points) {
		bonus = points;
	}

	public static int getBonus() {
		return bonus;
	}

	public static void setViewport(final int x, final int y, final int width, final int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	// Loads the level to play in steps: its map first, then the font of the HUD.
	public static void loadLevel(final int step) {
		if(step == 0) {
			// An index past the last level falls back to level 0.
			playing = levelIndex < maps.length ? levelIndex : 0;
			final char[][] source = maps[playing];
			// The map is copied row by row, so picking up gold never changes maps and a replay
			// starts full.
			map = new char[source.length][];
			for(int y = 0; y < source.length; y++) {
				map[y] = new char[source[y].length];
				System.arraycopy(source[y], 0, map[y], 0, source[y].length);
				for(int x = 0; x < map[y].length; x++) {
					if(map[y][x] == 'S') {
						playerX = x;
						playerY = y;
						// The start tile becomes floor. If there are several, the last one found
						// is where the player starts.
						map[y][x] = '.';
					}
				}
			}
		} else if(step == 50) {
			font = new BitmapFont("font_menu2.obj", "font_menu2.png", false, true);
		}
	}

	public static void startLevel(final int time) {
		startTime = time;
		now = time;
		ended = 0;
		bonus = 0;
		goldPicked = 0;
		heldKey = 0;
	}

	// true once the level is over and has been shown so for a while
	public static boolean tick(final int time) {
		now = time;
		if(ended == 0) {
			// A held direction moves again every REPEAT_DELAY ms.
			if(heldKey != 0 && time - heldTime >= REPEAT_DELAY) {
				move(heldKey);
				heldTime = time;
			}
			// Checked again because the repeated move may have reached the exit.
			if(ended == 0 && secondsLeft() <= 0) {
				ended = -1;
				endTime = time;
			}
			return false;
		}
		return time - endTime >= END_DELAY;
	}

	private static int secondsLeft() {
		// Rounds up, so 1 ms left shows 1 s. With a 60 s limit, 59001 ms gone gives (999 + 999) /
		// 1000 = 1, and 60001 ms gone gives 0.
		return (levelInfo[playing][1] * 1000 - (now - startTime) + 999) / 1000;
	}

	public static void handleInput(final int key, final int released) {
		// Releasing the held key stops the repeat.
		if(released == heldKey) {
			heldKey = 0;
		}
		// These two keys open the main menu over the level, whether or not it has ended.
		if(key == -6 || key == -7) {
			GameScreen.showMainMenu(canSave(), true);
		} else if(ended == 0 && move(key)) {
			heldKey = key;
			heldTime = now;
		}
	}

	// Moves the player one tile for a direction key (2/4/6/8 or the arrows); false for any other key.
	private static boolean move(final int key) {
		int x = playerX;
		int y = playerY;
		switch(key) {
		case Canvas.KEY_NUM2: y--; break;
		case Canvas.KEY_NUM8: y++; break;
		case Canvas.KEY_NUM4: x--; break;
		case Canvas.KEY_NUM6: x++; break;
		default: return false;
		}
		// A blocked step still counts as a direction key, so the key stays held and keeps trying.
		if(y < 0 || y >= map.length || x < 0 || x >= map[y].length || map[y][x] == 'X') {
			return true;
		}
		playerX = x;
		playerY = y;
		if(map[y][x] == '$') {
			map[y][x] = '.';
			gold += GOLD_VALUE;
			goldPicked += GOLD_VALUE;
		} else if(map[y][x] == 'E') {
			win();
		}
		return true;
	}

	private static void win() {
		ended = 1;
		endTime = now;
		// The level's gold plus the whole seconds left: two piles (20) with 15 s left make 35.
		bonus = goldPicked + secondsLeft();
		// The record is saved only when the best score is beaten.
		if(bonus > bestScores[playing]) {
			bestScores[playing] = bonus;
			save();
		}
		// Advances only when the level just won is the next one in order; after the last level it
		// wraps to 0.
		if(levelIndex == playing) {
			levelIndex = (playing + 1) % maps.length;
		}
		heldKey = 0;
		SoundManager.play(1);
		if(vibrationOn) {
			Display.getDisplay(midlet).vibrate(400);
		}
	}

	// a menu opens over the level: a held key no longer moves
	public static void stopMoving() {
		heldKey = 0;
	}

	// the level is left: movement stops and the records are kept
	public static void pauseLevel() {
		stopMoving();
		save();
	}

	public static void unloadLevel() {
		map = null;
		font = null;
	}

	public static void drawLevel(final Graphics g) {
		final int size = Constants.TILE_SIZE;
		g.setColor(0, 0, 0);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);

		// the view follows the player and stays over the map; a map smaller than the view is centred
		final int mapWidth = map[0].length * size;
		final int mapHeight = map.length * size;
		// A map narrower than the view gets a negative offset, which centres it. With a map 160
		// wide and a view 240 wide, left is -40 and the map is drawn 40 px in.
		final int left = mapWidth <= viewWidth ? (mapWidth - viewWidth) / 2
				: MathUtil.limit(playerX * size + size / 2 - viewWidth / 2, mapWidth - viewWidth);
		final int top = mapHeight <= viewHeight ? (mapHeight - viewHeight) / 2
				: MathUtil.limit(playerY * size + size / 2 - viewHeight / 2, mapHeight - viewHeight);

		// Tiles are clipped to the view, and the clip goes back to the full screen before the HUD
		// is drawn.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		for(int y = 0; y < map.length; y++) {
			for(int x = 0; x < map[y].length; x++) {
				final int tileX = viewX + x * size - left;
				final int tileY = viewY + y * size - top;
				switch(map[y][x]) {
				case 'X': g.setColor(90, 90, 110); break;
				case 'E': g.setColor(0, 150, 255); break;
				default: g.setColor(30, 110, 40);
				}
				g.fillRect(tileX, tileY, size, size);
				if(map[y][x] == '$') {
					g.setColor(240, 200, 0);
					g.fillRect(tileX + size / 4, tileY + size / 4, size / 2, size / 2);
				}
			}
		}
		g.setColor(220, 40, 40);
		g.fillRect(viewX + playerX * size - left + size / 8, viewY + playerY * size - top + size / 8, size * 3 / 4, size * 3 / 4);
		g.setClip(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);

		// Once the level has ended, the time shows 0.
		final String hud = ResourceLoader.getString(44) + " " + (ended == 0 ? secondsLeft() : 0) + "  " + ResourceLoader.getString(45) + " " + gold
				+ "  " + ResourceLoader.getString(46) + " " + progress;
		g.setColor(0, 0, 64);
		g.fillRect(viewX, viewY, viewWidth, font.lineHeight + 4);
		Renderer.drawString(g, viewX + 4, viewY + 2, hud, font);

		if(ended != 0) {
			final String message = ResourceLoader.getString(ended > 0 ? 49 : 50);
			g.setColor(0, 0, 64);
			g.fillRect(viewX, viewY + (viewHeight - font.lineHeight) / 2 - 4, viewWidth, font.lineHeight + 8);
			Renderer.drawString(g, viewX + (viewWidth - font.textWidth(message)) / 2, viewY + (viewHeight - font.lineHeight) / 2, message, font);
		}
	}
}
