/*
 * Runs a fixed 240x320 game screen as a state machine driven by one loop thread. run() advances
 * the clocks, steps the active state in screenState[0] (logos, loading, main menu, level, sound
 * prompt), passes any buffered key to handleAction, then repaints and waits until paint() has
 * drawn the frame. setState enters state 2, where stepState is called until progress reaches 100,
 * and then changeState enters the requested state. Dialogs sit on top of any state: pushState
 * saves the sub-state, paused flag and soft keys, and handleAction restores them when the dialog
 * closes. The lock monitor guards the key fields, the clocks and the frameReady handshake shared
 * by the loop, the key callbacks and paint.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCn implements Runnable {
	private static Midlet midlet; // parent MIDlet
	private static GameScreen instance;
	
	public static final short WIDTH = 240;
	public static final short HEIGHT = 320;

	/**
	 * Upper bound in milliseconds for each wait on the lock while the loop waits for paint; the
	 * wait repeats until frameReady is set.
	 */
	private static final int FRAME_DELAY = 40;
	/**
	 * Length in milliseconds of the tile transition; state updates are skipped while it runs.
	 */
	private static final int TRANSITION_TIME = 450;
	
	/**
	 * KEY_BACK and KEY_SOFT2 have the same value, so a key mapped to KEY_BACK is handled exactly
	 * like the right soft key, which cancels a dialog.
	 */
	private static final byte KEY_BACK = -7;
	private static final byte KEY_SOFT1 = -6;
	private static final byte KEY_SOFT2 = -7;

	// marks that no key event is pending
	private static final int NO_KEY = 2147483642;

	/**
	 * Name of the record store; saveProgress writes it and run reads record 1 from it after the
	 * logos.
	 */
	private static final String RECORD_STORE = "fr98a3fltfgh_55a";
	
	/**
	 * Zero-length array used only as a monitor shared by the loop thread, the key callbacks and
	 * paint.
	 */
	private final int[] lock = new int[0];
	/**
	 * Clock value when run started; elapsed time is now minus this minus totalTime, so after each
	 * tick totalTime equals the time since start.
	 */
	private static long lastTickTime;
	/**
	 * gameTime advances only while not paused and no transition is running, pausedTime gets the
	 * rest, and totalTime always advances, so gameTime plus pausedTime equals totalTime.
	 */
	private static int gameTime;
	private static int pausedTime;
	private static int totalTime;
	private static boolean paused;
	private static boolean running;
	/**
	 * Frame handshake: the loop clears it after an update and paint sets it after drawing, so each
	 * update is painted at most once.
	 */
	private static boolean frameReady;
	private static boolean soundOn = true;
	private static boolean introSeen = false;
	private static boolean hasProgress;
	
	/**
	 * Cursor and scroll saved for each nesting level of menu dialogs, indexed by menuDepth.
	 */
	private static int[] menuCursors = new int[4];
	private static int[] menuScrolls = new int[4];
	private static int menuDepth;
	private static byte logoIndex;
	private static Dialog dialog;
	private static Dialog hudDialog;
	private static byte[] savedKeys;
	private static Image coverImage;
	private static Image transitionImage;
	private static long transitionStart;
	private static SpriteSheet uiSheet;
	private static Menu menu;
	private static BitmapFont fontMenu2;
	private static BitmapFont fontMenu;
	
	/**
	 * Values are frame indices in uiSheet, drawn at the bottom corners by paint.
	 */
	private static byte softLeft; // left soft key, set to -1 if there is none
	private static byte softRight; // right soft key, set to -1 if there is none

	/**
	 * Slot 0 is the active state. During loading, slot 1 is the target state, slot 2 the progress
	 * from 0 to 100 and slot 3 is 0 when a fade was requested. The logo state uses slot 1 as its
	 * initialised flag.
	 */
	private static final int[] screenState = new int[5];
	private static final int[] savedScreenState = new int[4];
	/**
	 * Only index 0 is read here: the gameTime at which the current state was entered.
	 */
	private static final int[] stateStartTimes = new int[screenState.length];
	/**
	 * One pending press and one pending release are kept, and NO_KEY means none; a second callback
	 * before the loop consumes it overwrites the first.
	 */
	private static int pendingPress;
	private static int pendingRelease;
	/**
	 * Routes input in handleAction: 1 goes to the dialog, 2 to the level, 3 to the main menu, and
	 * -1 (set by clearPendingInput) ignores input.
	 */
	private static int subState;
	private static int savedSubState;
	private static boolean savedPaused;
	/**
	 * Track 0 is registered with -1 and the others with 1 as the last argument; the main menu
	 * plays track 0.
	 */
	private static final String[] musicFiles = {"mmenu", "win1"};

	GameScreen(Midlet app) {
		midlet = app;
		instance = this;
	}
	
	private static void showRecords(boolean pauseLevel) {
		// Builds one item per level. The item id is the level index, so the dialog cursor equals
		// the level index, which dialog 22 relies on.
		int[] scores = GameData.getLevelScores();
		String[] labels = new String[scores.length];
		boolean[] enabled = new boolean[scores.length];
		int[] ids = new int[scores.length];
		
		for (int i = 0; i < scores.length; i++) {
			labels[i] = GameData.levelTitle(i);
			
			// When levelInfo[i][3] is 0, the item is enabled only while the score is 0; otherwise
			// it is enabled while the score is below levelInfo[i][2].
			if (GameData.levelInfo[i][3] == 0) {
				enabled[i] = scores[i] == 0;
			} else {
				enabled[i] = scores[i] < GameData.levelInfo[i][2];
			}

			ids[i] = i;
		}

		showMenu(22, true, ids, labels, enabled, ResourceLoader.getString(333), pauseLevel);
	}
	
	private static void showMenu(int menuId, boolean pause, int[] items, String[] labels, boolean[] enabled, String title, boolean pauseLevel) {
		// Reuses the single shared dialog. Type 8 is used when pause is set and type 3 otherwise,
		// and the cursor and scroll saved at the current menuDepth are restored.
		if (dialog == null) {
			dialog = new Dialog(menuId, items, labels);
		} else {
			dialog.clear();
			dialog.setItems(items, labels);
			dialog.setId(menuId);
		}

		dialog.setTitle(title);
		dialog.setType(pause ? 8 : 3);
		dialog.setCursor(menuCursors[menuDepth]);
		dialog.setScroll(menuScrolls[menuDepth]);
		dialog.setEnabledItems(enabled);
		pushState(pauseLevel);
		
		// In a level, movement is stopped as soon as a menu opens over it.
		if (screenState[0] == 5) {
			GameData.stopMoving();
		}
	}
	
	private static void showOptions(boolean pauseLevel) {
		// showDialog runs pushState before the items are set, so the soft keys follow the
		// cancellability of type 7. Item 0 is 0 when vibration is on (inverted), and item 1 is 1
		// when sound is on; dialog 14 reads them back with the same encoding.
		int count = 2; // 0 vibration
		showDialog(7, 14, ResourceLoader.getString(15), "", pauseLevel);
		int[] options = new int[count];
		String[] labels = new String[options.length];
		options[0] = GameData.isVibrationOn() ? 0 : 1;
		labels[0] = ResourceLoader.getString(75);
		options[1] = SoundManager.isEnabled() ? 1 : 0;
		labels[1] = ResourceLoader.getString(9);
		dialog.setItems(options, labels);
		dialog.setCursor(0);
		dialog.setTitle(ResourceLoader.getString(15));
	}
	
	private static void showLevels(boolean pauseLevel) {
		int[] items = new int[0];
		String[] labels = new String[0];
		
		// Joins the values and names of five groups into parallel arrays.
		for (int i = 0; i < 5; i++) {
			items = ArrayUtil.concat(items, GameData.levelValues(i));
			labels = ArrayUtil.concat(labels, GameData.levelNames(i));
		}
		
		// Sorts both arrays by label. On an out-of-order pair it swaps both and steps i back by 2,
		// so after i++ the previous pair is checked again. Example: ["b","a"] swaps at i=1, i
		// becomes -1, then 0, then 1 finds the pair in order.
		for (int i = 0; i < labels.length; i++) {
			if (i >= 1 && labels[i].compareTo(labels[i - 1]) < 0) { 
				items[i] ^= items[i - 1];
				items[i - 1] ^= items[i];
				items[i] ^= items[i - 1];
				String temp = labels[i];
				labels[i] = labels[i - 1];
				labels[i - 1] = temp;
				i -= 2;
			}
		}

		if (dialog == null) {
			dialog = new Dialog(21, items, labels);
		} else {
			dialog.clear();
			dialog.setItems(items, labels);
			dialog.setId(21);
		}
		
		// With no entries, the dialog becomes a plain message (type 2) showing string 70.
		if (items.length > 0) {
			dialog.setType(6);
		} else {
			dialog.setType(2);
			dialog.setItems(null, null);
			dialog.setText(ResourceLoader.getString(70));
		}

		LevelSelector.load();
		dialog.setInfo(LevelSelector.getInfo());
		dialog.setTitle(ResourceLoader.getString(65));
		pushState(pauseLevel);
	}
	
	private static void startNewGame() {
		// Resets the game, sets bonus 0, gold 150 and position (0, 0), and saves with hasProgress
		// set before loading the level with a fade.
		GameData.reset();
		GameData.setBonus(0);
		GameData.setGold(150);
		GameData.setPosition(0, 0);
		soundOn = false;
		hasProgress = true;
		saveProgress();
		setState(5, true, true);
	}

	private static void setState(int newState, boolean fade, boolean continueGame) {
		if (fade) {
			startTransition();
		}

		// Enters the loading state. Slots 1 to 4 are saved first and restored once loading
		// completes.
		changeState(2);
		System.arraycopy(screenState, 1, savedScreenState, 0, savedScreenState.length);
		screenState[1] = newState;
		screenState[2] = 0;
		screenState[3] = fade ? 0 : 1;
		screenState[4] = 1;
	}
	
	/**
	 * Performs one loading step for state and returns the new progress. By default it adds 5 until
	 * progress reaches 96, so 0, 5, …, 95 ends at 100, which stops the calls from the loading
	 * state.
	 */
	private final int stepState(int state, int progress) {
		switch (state) {
		case 3: // main menu
			switch (progress) {
			case 15:
				fontMenu = new BitmapFont("font_menu.obj", "font_menu.png", false, true);
				break;

			case 35:
				int optionsCount = 6;
				if (hasProgress) {
					optionsCount++;
				}
				String[] labels = new String[optionsCount + 1];
				int[] options = new int[labels.length];
				int itemCount = 0;

				if (hasProgress) {
					options[0] = 10;
					labels[itemCount++] = ResourceLoader.getString(options[0]);
				}

				options[itemCount] = 11;
				labels[itemCount] = ResourceLoader.getString(options[itemCount++]);
				options[itemCount] = 333;
				labels[itemCount] = ResourceLoader.getString(options[itemCount++]);
				options[itemCount] = 65;
				labels[itemCount] = ResourceLoader.getString(options[itemCount++]);
				options[itemCount] = 15;
				labels[itemCount] = ResourceLoader.getString(options[itemCount++]);
				options[itemCount] = 16;
				labels[itemCount] = ResourceLoader.getString(options[itemCount++]);
				options[itemCount] = 17;
				labels[itemCount] = ResourceLoader.getString(options[itemCount++]);
				options[itemCount] = 19;
				labels[itemCount] = ResourceLoader.getString(options[itemCount]);
				menu = new Menu(1, labels, options, WIDTH, fontMenu);
				break;
				
			case 55:
				coverImage = null;
				coverImage = ResourceLoader.loadImage("cover.png", true);
				break;
			}
			break;
			
		case 5: // level
			// Only the first level step sets the viewport and resets LevelSelector; every step
			// passes its progress to GameData.loadLevel.
			if (progress < 1) {
				GameData.setViewport(0, 0, WIDTH, HEIGHT);
				LevelSelector.reset();
			}
			
			GameData.loadLevel(progress);
			break;
			
		case 9:
			switch (progress) {
			case 15:
				SoundManager.init(musicFiles.length);
				for (int i = 0; i < musicFiles.length; ++i) {
					SoundManager.addTrack("/" + musicFiles[i], 0, i == 0 ? -1 : 1);
				}
				
				break;
			}

			// From progress 20, the offset progress-20 (passed through MathUtil.limit) is rounded
			// down to a multiple of 5, e.g. 17 to 15, and one main-menu step is run.
			if (progress >= 20) {
				// the remaining progress loads the main menu in steps of 5
				int menuStep = MathUtil.limit(progress - 20, 80);
				int next = 20 + MathUtil.cap(80, stepState(3, menuStep - menuStep % 5));

				// Forces progress to rise by at least 1, so loading cannot stall, and clamps it to
				// 100 so loading ends.
				if (next <= progress) {
					next++;
				}

				if (next > 100) {
					next = 100;
				}

				return next;
			}
			break;
		}
		
		return progress + (progress < 96 ? 5 : 0);
	}
	
	private static void changeState(int newState) {
		// Hides any visible dialog and unpauses before leaving the current state.
		if (dialog != null && dialog.isVisible()) {
			dialog.clear();
			paused = false;
		}

		// Pending keys are delivered to the current sub-state as releases, and subState becomes -1
		// until the new state sets it.
		clearPendingInput();
		
		// Frees what the state being left loaded, so the menu and cover are rebuilt by stepState
		// each time state 3 is entered through loading.
		switch (screenState[0]) {
		case 3:
			menu.release();
			menu = null;
			coverImage = null;
			ResourceLoader.unload("cover.png");
			break;
			
		case 5:
			GameData.unloadLevel();
			LevelSelector.release();
			break;
		}

		SoundManager.stop();
		screenState[0] = newState;
		stateStartTimes[0] = gameTime;
		setSoftKeys((byte)-1, (byte)-1);
		
		switch (newState) {
		case 1:
			logoIndex = 0;
			showLogo(false);
			break;
			
		// Main menu: left soft key frame 10, menu input routing and music restarted through
		// setSoundEnabled.
		case 3:
			resetMenuCursors();
			setSoftKeys((byte)10, (byte)-1);
			clearPendingInput();
			subState = 3;
			setSoundEnabled(SoundManager.isEnabled());
			break;
			
		case 5:
			resetMenuCursors();
			clearPendingInput();
			subState = 2;
			GameData.startLevel(gameTime);
			break;
			
		// State 9 is used only as a loading target that registers the music and preloads the menu;
		// entering it switches straight to state 3.
		case 9:
			changeState(3);
			break;
			
		case 500: // sound prompt
			showDialog(1, 11, null, ResourceLoader.getString(30), false);
			break;
		}
	}

	private static void resetMenuCursors() {
		menuDepth = 0;
		// Replaces both arrays with fresh zeroed arrays and sets the depth to 0.
		menuCursors = new int[menuCursors.length];
		menuScrolls = new int[menuCursors.length];
	}

	private static void showDialog(int type, int id, String title, String text, boolean pauseLevel) {
		if (dialog == null) {
			dialog = new Dialog();
		} else {
			dialog.clear();
		}
		
		dialog.setId(id);
		dialog.setType(type);
		dialog.setTitle(title);
		
		// Only message types 1 and 2 take the text.
		switch (type) {
		case 1:
		case 2:
			dialog.setText(text);
			break;
		}
		
		pushState(pauseLevel);
	}

	/**
	 * Shows the configured dialog and saves the sub-state, paused flag and soft keys. There is one
	 * save slot, so a second pushState before handleAction restores it overwrites the first save.
	 * subState is saved before clearPendingInput sets it to -1.
	 */
	private static void pushState(boolean pauseLevel) {
		if (!pauseLevel) {
			startTransition();
		}

		dialog.show(totalTime);
		savedSubState = subState;
		savedPaused = paused;
		paused = true;
		savedKeys = new byte[] {softLeft, softRight};
		clearPendingInput();
		subState = 1;
		// The right soft key shows frame 10 when the dialog can be cancelled and frame 94
		// otherwise.
		setSoftKeys((byte)10, (byte)(dialog.isCancellable() ? 10 : 94));
	}

	@Override
	public final void run() {
		frameReady = true;
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		clearPendingInput();
		frameReady = true;
		running = true;
		paused = false;
		lastTickTime = GameData.currentTime();
		gameTime = 0;
		pausedTime = 0;
		totalTime = 0;
		
		while (running) {
			if (!frameReady) {
				continue;
			}

			GameData.currentTime();

			synchronized (lock) {
				// Example: started at 1000 and now 1040 gives elapsed 40; at 1090 it gives
				// 1090-1000-40 = 50.
				int elapsed = (int) (GameData.currentTime() - lastTickTime - totalTime);
				totalTime += elapsed;
				
				if (paused || transitionImage != null) {
					pausedTime += elapsed;
				} else {
					gameTime += elapsed;
				}

				// Once 450 ms of totalTime have passed since transitionStart, the snapshot is
				// dropped and state updates resume.
				if ((transitionImage == null) || (totalTime - transitionStart > TRANSITION_TIME)) {
					transitionImage = null;
					
					switch (screenState[0]) {
				case 0:
					changeState(1);
					break;
					
				case 1: // logo screens
					// The first logo tick loads the UI sheet, the font, both dialogs and the
					// strings; hudDialog (type 4) later draws the loading overlay.
					if (screenState[1] == 0) { // initialization
						uiSheet = ResourceLoader.loadSprites("interface.obj", "interface.png");
						ResourceLoader.setSheet(uiSheet);
						fontMenu2 = new BitmapFont("font_menu2.obj", "font_menu2.png", false, true);
						dialog = new Dialog();
						hudDialog = new Dialog();
						hudDialog.setType(4);
						ResourceLoader.loadStrings("en.str");
						screenState[1] = 1;
						break;
					}

					// Each 2000 ms of gameTime advances to the next logo; after the fourth, saved
					// data is read.
					if ((gameTime - stateStartTimes[0]) > 2000) {
						logoIndex++;
						
						if (logoIndex >= 4) {
							showLogo(true);
							RecordStore rs = null;
							
							try {
								// Opened without creating it, so when no store exists the
								// exception is caught and the defaults stay.
								rs = RecordStore.openRecordStore(RECORD_STORE, false, RecordStore.AUTHMODE_PRIVATE, false);
								
								if (rs != null && rs.getNumRecords() > 0) {
									// Reads the fields in the exact order saveProgress writes
									// them; the two ints passed to setPosition are the level index
									// and progress written there.
									DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
									introSeen = in.readBoolean();
									SoundManager.setEnabled(in.readBoolean());
									soundOn = in.readBoolean();
									hasProgress = in.readBoolean();
									GameData.setGold(in.readInt());
									GameData.setPosition(in.readInt(), in.readInt());
									GameData.setBonus(in.readInt());
								}
							} catch (Exception e) {
							} finally {
								if (rs != null) {
									try {
										rs.closeRecordStore();
									} catch (RecordStoreException e) {
									}
								}
							}
							
							GameData.initGame();
							changeState(500);
							break;
						}

						stateStartTimes[0] = gameTime;
						showLogo(false);
					}
					
					break;
					
				case 2: // loading
					if (screenState[2] < 100) {
						screenState[2] = stepState(screenState[1], screenState[2]);
					} else {
						// After progress reaches 100, waits until 1500 ms of gameTime since
						// loading began, then restores slots 1 to 4 and enters the target state.
						if ((gameTime - stateStartTimes[0]) > 1500) {
							int nextState = screenState[1];
							System.arraycopy(savedScreenState, 0, screenState, 1, savedScreenState.length);
							
							if (screenState[3] == 0) {
								startTransition();
							}

							changeState(nextState);
						}
					}

					break;
					
				case 5: // level
					// When tick returns true, a nonzero bonus saves first (before the bonus is
					// added to the progress) and reloads the level; otherwise play returns to the
					// main menu.
					if (GameData.tick(gameTime)) {
						if (GameData.getBonus() != 0) {
							saveProgress();
							GameData.setProgress(GameData.getProgress() + GameData.getBonus());
							setState(5, true, true);
						} else {
							setState(3, true, true);
						}
					}
					break;
					
				case 500: // sound prompt
					// After the sound prompt closes, loads state 9 without a fade, which preloads
					// music and the menu.
					if (dialog == null || dialog.isFinished()) {
						setState(9, false, true);
					}
					break;
				}
				}
				
				// At most one press and one release are dispatched per frame, under the lock.
				if (pendingPress != NO_KEY || pendingRelease != NO_KEY) {
					handleAction(pendingPress, pendingRelease);
					pendingPress = pendingRelease = NO_KEY;
				}
				
				frameReady = false;
			}
			
			// repaint is called outside the lock because paint needs it; the loop then waits until
			// paint sets frameReady.
			repaint();
			
			synchronized (lock) {
				while (!frameReady) {
					try {
						lock.wait(FRAME_DELAY);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		SoundManager.stop();
		// Frees the resources of the current state before the dialogs, fonts and sound are
		// released.
		changeState(0);
		ArrayUtil.fill(screenState, 0);

		if (hudDialog != null) {
			hudDialog.dispose();
			hudDialog = null;
		}

		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}

		LevelSelector.release();
		ResourceLoader.release(fontMenu2.resource);
		fontMenu2 = null;
		savedKeys = null;
		transitionImage = null;
		SoundManager.release();
		
		try {
			midlet.destroyApp(true);
		} catch (Throwable e) {
			// Falls back to notifyDestroyed when destroyApp throws.
			try {
				midlet.notifyDestroyed();
			} catch (Throwable e2) {
			}
		}
	}
	
	private static void handleAction(int key, int releasedKey) {
		// All input is ignored while a transition runs.
		if (transitionImage != null) {
			return;
		}
		
		switch (subState) {
		case 1: { // dialog
			Dialog current = dialog;

			if (key == Canvas.KEY_STAR) {
				key = KEY_SOFT1;
			} else if (key == Canvas.KEY_POUND) {
				key = KEY_SOFT2;
			}
			
			switch (key) {
			case KEY_SOFT2:
			case KEY_SOFT1:
			case Canvas.KEY_NUM5: {
				if (key == KEY_SOFT2) {
					current.cancel(totalTime);
				} else {
					current.choose(totalTime, true);
				}

				// The dialog results are read before the saved sub-state and keys are restored,
				// because the branches below may reuse the shared dialog.
				clearPendingInput();
				int dialogId = dialog.getId();
				byte result = dialog.getResult();
				int menuId = dialog.getItemId();
				int cursor = dialog.getCursor();
				int scroll = dialog.getScroll();
				boolean advance = false;
				clearPendingInput();
				subState = savedSubState;
				paused = savedPaused;
				setSoftKeys(savedKeys[0], savedKeys[1]);
				savedKeys = null;

				switch (dialogId) {
				case 1: // new game confirmation
					if (result == 0) {
						startNewGame();
					}
					break;
					
				case 3: // in-game menu
					// A cancelled in-game menu is treated as item 10, which has no branch, so the
					// menu just closes.
					if (result < 0) {
						menuId = 10; // cancelled
					}

					menuCursors[menuDepth] = cursor;
					menuScrolls[menuDepth] = scroll;

					switch (menuId) {
					case 15:
						showOptions(true);
						break;
						
					case 16:
						showDialog(2, 20, ResourceLoader.getString(16), GameData.getHint(), true);
						break;
						
					case 20:
						showDialog(1, 6, null, ResourceLoader.getString(14), true);
						break;
						
					case 65:
						showLevels(true);
						break;
						
					case 72:
						GameData.save();
						break;
						
					case 99:
						showDialog(2, 0, ResourceLoader.getString(99), GameData.getObjectives(), true);
						break;
						
					case 333:
						// Records get their own depth, so their cursor does not overwrite the
						// in-game menu's.
						menuDepth++;
						showRecords(true);
						break;
					}
					
					break;
					
				case 6: // leave level confirmation
					if (result == 0) {
						GameData.pauseLevel();
						saveProgress();
						setState(3, false, true);
						return;
					}
					
					break;
					
				case 11: // sound prompt
					SoundManager.setEnabled(result == 0);
					SoundManager.replay();
					break;
					
				case 12: // exit confirmation
					if (result == 0) {
						running = false;
					}
					break;
					
				case 14: // options
					GameData.setVibrationOn(dialog.getItems()[0] == 0);
					setSoundEnabled(dialog.getItems()[1] == 1);
					saveProgress();
					break;

				case 21: // levels
					advance = true;
					break;
					
				case 22: // records
					// Cancelling the records inside a level goes back one depth and reopens the
					// in-game menu.
					if (result != 0) {
						// cancelled
						if (screenState[0] == 5) {
							menuDepth--;
							showMainMenu(GameData.canSave(), true);
						}

						break;
					}

					menuCursors[menuDepth] = cursor;
					menuScrolls[menuDepth] = scroll;
					// The cursor is the level index, because showRecords uses the indices as item
					// ids.
					showDialog(2, 23, GameData.levelTitle(cursor), GameData.levelText(cursor), true);
					break;
					
				case 23: // record info
					showRecords(true);
					dialog.setCursor(menuCursors[menuDepth]);
					dialog.setScroll(menuScrolls[menuDepth]);
					break;
				}

				// In a level, a finished dialog other than the in-game menu (type 3) brings the
				// in-game menu back. Otherwise a finished dialog is shown again for the transition
				// snapshot and then cancelled.
				if (screenState[0] == 5 && dialog.getType() != 3 && dialog.isFinished()) {
					showMainMenu(GameData.canSave(), true);
				} else if (dialog != null && dialog.isFinished()) {
					dialog.show(totalTime);
					startTransition();
					dialog.cancel(totalTime);
				}
				
				// LevelSelector advances only after the level dialog has been handled.
				if (advance) {
					LevelSelector.advance();
				}

				return;
			}

			case Canvas.KEY_NUM2:
				current.move(false, totalTime);
				return;
				
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				current.toggle();
				return;
				
			case Canvas.KEY_NUM8:
				current.move(true, totalTime);
				return;
			}

			return;
		}

		case 2:
			GameData.handleInput(key, releasedKey);
			return;
			
		case 3: // main menu
			switch (key) {
			case KEY_SOFT1:
			case Canvas.KEY_NUM5: {
				int menuId = menu.getCategory();
				int stringId = menu.getAction();
				
				switch (menuId) {
				case 1:
					switch (stringId) {
					case 10:
						setState(5, true, true);
						return;
						
					case 11:
						// With saved progress, a confirmation (dialog 1) is asked for; a result of
						// 0 then starts the new game.
						if (hasProgress) {
							showDialog(1, 1, "", ResourceLoader.getString(12), false);
							return;
						}
						
						startNewGame();
						return;
						
					case 15:
						showOptions(false);
						return;
						
					case 16:
						showDialog(2, 0, ResourceLoader.getString(16), ResourceLoader.getString(28), false);
						return;
						
					case 17: {
						// The '$' and the version are passed to ArrayUtil.replace, then the first
						// "{appName}" is replaced with string 31, e.g. "A {appName} B" becomes "A
						// " + string 31 + " B".
						String version = midlet.getAppProperty("MIDlet-Version");
						String credits = ArrayUtil.replace(ResourceLoader.getString(18), '$', version);
						String appName = "{appName}";

						int index = credits.indexOf(appName);
						
						if (index >= 0) {
							String part1 = index == 0 ? "" : credits.substring(0, index);
							String part2 = credits.substring(index + appName.length());

							credits = part1 + ResourceLoader.getString(31) + part2;
						}

						showDialog(2, 0, ResourceLoader.getString(17), credits, false);
						return;
					}
						
					case 19: // exit game
						showDialog(1, 12, null, ResourceLoader.getString(13), false);
						break;
						
					case 65:
						showLevels(false);
						return;
						
					case 333:
						resetMenuCursors();
						showRecords(false);
						return;
					}
					
					break;
				}
				
				break;
			}

			case Canvas.KEY_NUM4:
				// Browsing gets the time since the menu state was entered.
				menu.browse(false, gameTime - stateStartTimes[0]);
				return;

			case Canvas.KEY_NUM6:
				menu.browse(true, gameTime - stateStartTimes[0]);
				return;
			}
			
			break;
		}
	}

	/**
	 * Builds the in-game menu (dialog 3): items 10, 99, optionally 72, 333, 65, 15, 16 and 20. The
	 * hasProgress argument, not the field, adds item 72, so the array needs 8 or 7 slots.
	 */
	public static final void showMainMenu(boolean hasProgress, boolean pause) {
		int[] items = new int[hasProgress ? 8 : 7];
		String[] labels = new String[items.length];
		int index = 0;

		items[index] = 10;
		labels[index++] = ResourceLoader.getString(items[index - 1]);
		items[index] = 99;
		labels[index++] = ResourceLoader.getString(items[index - 1]);
		
		if (hasProgress) {
			items[index] = 72;
			labels[index++] = ResourceLoader.getString(items[index - 1]);
		}
		
		items[index] = 333;
		labels[index++] = ResourceLoader.getString(items[index - 1]);
		items[index] = 65;
		labels[index++] = ResourceLoader.getString(items[index - 1]);
		items[index] = 15;
		labels[index++] = ResourceLoader.getString(items[index - 1]);
		items[index] = 16;
		labels[index++] = ResourceLoader.getString(items[index - 1]);
		items[index] = 20;
		labels[index] = ResourceLoader.getString(items[index]);
		
		if (!pause) {
			startTransition();
		}
		
		showMenu(3, false, items, labels, null, null, pause);
		
	}
	
	private static void clearPendingInput() {
		// Each pending key is delivered as a release with NO_KEY as the press, then dropped.
		// Callers must set subState again afterwards.
		if (pendingPress != NO_KEY) {
			handleAction(NO_KEY, pendingPress);
			pendingPress = NO_KEY;
		}
		
		if (pendingRelease != NO_KEY) {
			handleAction(NO_KEY, pendingRelease);
			pendingRelease = NO_KEY;
		}
		
		subState = -1;
	}
	
	/**
	 * Called when a key has been pressed.
	 */
	protected final void KEYPRESSED(int key) {
		synchronized (lock) {
			// Keys are stored already mapped; the loop thread consumes them.
			pendingPress = mapKey(key);
		}
	}

	/**
	 * Called when a key has been released.
	 */
	protected final void KEYRELEASED(int key) {
		synchronized (lock) {
			pendingRelease = mapKey(key);
		}
	}	
	
	/**
	 * Called when the canvas should be repainted.
	 */	
	public final void paint(Graphics g) {
		// Nothing is drawn while GameData reports busy, and nothing is drawn if frameReady shows
		// the current update has already been painted.
		if (GameData.isBusy()) {
			return;
		}

		synchronized (lock) {
			if (frameReady)
				return;
			g.translate(0, 0);
			g.setClip(0, 0, WIDTH, HEIGHT);
			drawState(g, screenState[0]);
			
			if (uiSheet != null && transitionImage == null) {
				// Soft key sprites sit 1 pixel from the bottom corners and are hidden during a
				// transition.
				if (softLeft != -1) {
					Renderer.drawSprite(g, uiSheet, softLeft, false, 1, HEIGHT - 1 - uiSheet.frames[softLeft].height);
				}
				
				if (softRight != -1) {
					Renderer.drawSprite(g, uiSheet, softRight, false, WIDTH - 1 - uiSheet.frames[softRight].width, HEIGHT - 1 - uiSheet.frames[softRight].height);
				}
			}
			
			// Marks the frame as drawn and wakes the loop waiting on the lock.
			frameReady = true;
			lock.notifyAll();
		}
	}

	private static void drawState(Graphics g, int state) {
		switch (state) {
		case 1:
			fillBackground(g, false);
			// Centres the image: a 200-pixel-wide image is drawn at x = (240-200) >> 1 = 20.
			g.drawImage(coverImage, (WIDTH - coverImage.getWidth()) >> 1, (HEIGHT - coverImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			break;
			
		case 2:
			drawOverlay(g, screenState[2]);
			break;
			
		case 3:
			g.drawImage(coverImage, (WIDTH - coverImage.getWidth()) >> 1, (HEIGHT - coverImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			menu.draw(g, (WIDTH - menu.getWidth()) >> 1, 310 - menu.getHeight(), gameTime - stateStartTimes[0]);
			break;
			
		case 5:
			GameData.drawLevel(g);
			break;
			
		case 500:
			fillBackground(g, true);
			break;
		}

		if (dialog != null && dialog.isVisible()) {
			dialog.draw(g, totalTime);
		}
		
		// Splits the screen into a 10x10 grid of 24x32 tiles. Each tile shows the old snapshot
		// through a centred window that shrinks from full size to 0; at half size, width 12 gives
		// xOffset 6. Because startTransition also calls this method, a new snapshot taken
		// mid-transition includes the old tiles.
		if (transitionImage != null) {
			int width = MathUtil.interpolate(totalTime, transitionStart, 24, 0, TRANSITION_TIME);
			int height = MathUtil.interpolate(totalTime, transitionStart, 32, 0, TRANSITION_TIME);
			int xOffset = (24 - width) >> 1;
			int yOffset = (32 - height) >> 1;

			for (int y = 0; y < HEIGHT; y += 32) {
				for (int x = 0; x < WIDTH; x += 24) {
					g.setClip(x + xOffset, y + yOffset, width, height);
					g.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public static void drawOverlay(Graphics g, int progress) {
		// The loading progress is passed to hudDialog as its cursor.
		hudDialog.setCursor(progress);
		hudDialog.draw(g, totalTime);
	}

	private final int mapKey(final int key) {
		// Digits, '#', '*' and the soft keys pass through unchanged; -11 becomes KEY_BACK.
		if (key >= '0' && key <= '9' || key == '#' || key == '*' || key == KEY_SOFT1 || key == KEY_SOFT2) {
			return key;
		}

		if (key == -11) {
			return KEY_BACK;
		}

		int keyCode = key;
		
		try {
			// Directions and fire become 2, 4, 6, 8 and 5, so arrows and the numeric keys act
			// alike. Other game actions return the game action value, and if getGameAction throws
			// the raw key is kept.
			switch (keyCode = getGameAction(key)) {
			case Canvas.UP:
				keyCode = Canvas.KEY_NUM2;
				break;
				
			case Canvas.LEFT:
				keyCode = Canvas.KEY_NUM4;
				break;
				
			case Canvas.RIGHT:
				keyCode = Canvas.KEY_NUM6;
				break;
				
			case Canvas.DOWN:
				keyCode = Canvas.KEY_NUM8;
				break;
				
			case Canvas.FIRE:
				keyCode = Canvas.KEY_NUM5;
				break;
			}
		} catch (Throwable e) {
		}

		return keyCode;
	}

	protected final void showNotify() {
		// Reapplies the sound setting, which restarts the menu music in the main menu.
		setSoundEnabled(SoundManager.isEnabled());
	}

	protected final void hideNotify() {
		// Hiding the screen during a level with no open dialog opens the in-game menu.
		switch (screenState[0]) {
		case 5:
			if (dialog == null || dialog.isFinished()) {
				showMainMenu(false, true);
			}

			break;
		}
		
		SoundManager.stop();
	}

	static void stopRunning() {
		running = false;
	}

	static boolean isRunning() {
		return running;
	}

	public static void pauseGame() {
		if (screenState[0] == 5) {
			GameData.pauseLevel();
		}
		
		saveProgress();
	}
	
	private static void saveProgress() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream outputData = new DataOutputStream(out);
	
		try {
			// The field order must match the reader in run: four booleans, then gold, level index,
			// progress and bonus.
			outputData.writeBoolean(introSeen);
			outputData.writeBoolean(SoundManager.isEnabled());
			outputData.writeBoolean(soundOn);
			outputData.writeBoolean(hasProgress);
			outputData.writeInt(GameData.getGold());
			outputData.writeInt(GameData.getLevelIndex());
			outputData.writeInt(GameData.getProgress());
			outputData.writeInt(GameData.getBonus());
		} catch (IOException e) {
		}

		ArrayUtil.writeRecord(out.toByteArray(), RECORD_STORE);
	}

	private static void fillBackground(Graphics g, boolean black) {
		if (black) {
			g.setColor(1, 2, 4);
		} else {
			g.setColor(255, 255, 255);
		}

		g.fillRect(0, 0, WIDTH, HEIGHT);
	}

	public static void setSoftKeys(byte leftSoft, byte rightSoft) {
		softLeft = leftSoft;
		softRight = rightSoft;
	}

	public static void clearSoftKeys() {
		setSoftKeys((byte)-1, (byte)-1);
	}

	private static void showLogo(boolean last) {
		final String prefix = "logo_thq";
		
		// Unloads the previous logo before loading the next; with last set, it only unloads.
		if (logoIndex > 0) {
			ResourceLoader.unload(prefix + (logoIndex - 1) + ".png");
		}
		
		if (!last) {
			coverImage = ResourceLoader.loadImage(prefix + logoIndex + ".png", true);
		}
	}

	public static byte getSoftLeft() {
		return softLeft;
	}

	public static byte getSoftRight() {
		return softRight;
	}

	public static void startTransition() {
		// Snapshots the current screen into an offscreen image; while it is set, updates and input
		// stop and drawState shrinks it away.
		transitionStart = totalTime;
		Image image = Image.createImage(WIDTH, HEIGHT);
		drawState(image.getGraphics(), screenState[0]);
		transitionImage = image;
	}

	public static void setSoundEnabled(boolean enabled) {
		SoundManager.setEnabled(enabled);
		
		// Only the main menu starts music here.
		if (enabled) {
			switch (screenState[0]) {
			case 3:
				SoundManager.play(0);
				break;
			}
		}
	}

	public static int getHalfWidth() {
		return 160;
	}

	public static int getHalfHeight() {
		return 80;
	}

	public static int getMenuHeight() {
		return 106;
	}

}
