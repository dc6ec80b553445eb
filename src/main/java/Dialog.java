import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A window over the screen. Types: 1 yes/no, 2 text, 3 and 8 lists (8 takes the whole screen),
 * 4 loading bar (the cursor is the percent), 6 list with an info panel, 7 options (each item's id is its value, 0 or 1).
 */
final class Dialog {
	/**
	 * X is the margin on both sides, so WIDTH leaves X free at the left and at the right of the
	 * screen.
	 */
	private static final int X = 8;
	private static final int WIDTH = GameScreen.WIDTH - 2 * X;
	private static final int TOP = 8;
	private static final int BOTTOM = GameScreen.HEIGHT - 24; // above the soft keys
	private static final int PAD = 8;

	private static BitmapFont font;

	private int id;
	private int type;
	private String title;
	private String[] lines; // the text, wrapped to the dialog's width
	private int[] items;
	private String[] labels;
	private boolean[] enabled;
	private Object[] info; // {String[] panel text by item id, int[] where the chosen item id is written}
	private int cursor;
	private int scroll;
	private byte result = -1;
	private boolean visible;

	Dialog() {
		if(font == null) {
			font = new BitmapFont("font_menu2.obj", "font_menu2.png", false, true);
		}
	}

	Dialog(final int id, final int[] items, final String[] labels) {
		this();
		this.id = id;
		setItems(items, labels);
	}

	public final void setId(final int id) {
		this.id = id;
	}

	public final int getId() {
		return id;
	}

	public final void setType(final int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}

	public final void setTitle(final String title) {
		this.title = title;
	}

	public final void setText(final String text) {
		lines = wrap(text, WIDTH - 2 * PAD);
	}

	public final void setItems(final int[] items, final String[] labels) {
		this.items = items;
		this.labels = labels;
	}

	public final int[] getItems() {
		return items;
	}

	public final void setEnabledItems(final boolean[] enabled) {
		this.enabled = enabled;
	}

	public final void setInfo(final Object[] info) {
		this.info = info;
	}

	public final void setCursor(final int cursor) {
		this.cursor = cursor;
	}

	public final int getCursor() {
		return cursor;
	}

	public final void setScroll(final int scroll) {
		this.scroll = scroll;
	}

	public final int getScroll() {
		return scroll;
	}

	public final int getItemId() {
		// Gives -1 when there are no items or the cursor is past the end, so callers can tell that
		// nothing was chosen.
		return items != null && cursor < items.length ? items[cursor] : -1;
	}

	// 0: yes or chosen, 1: no, negative: cancelled
	public final byte getResult() {
		return result;
	}

	// shows the dialog
	public final void show(final int time) {
		visible = true;
		result = -1;
	}

	// closes the dialog as cancelled
	public final void cancel(final int time) {
		result = -1;
		visible = false;
	}

	// closes the dialog with the entry under the cursor
	public final void choose(final int time, final boolean select) {
		// Only a yes/no dialog reports the cursor as its result (0 yes, 1 no). Every other type
		// reports 0 when chosen, and -1 when closed without choosing.
		result = (byte) (!select ? -1 : (type == 1 ? cursor : 0));
		// A type 6 dialog also writes the chosen id into info[1][0] for the caller to read after
		// it closes. That needs info[1] to be an int[] of at least one element.
		if(select && type == 6 && info != null) {
			((int[]) info[1])[0] = getItemId();
		}
		visible = false;
	}

	// up or down: the cursor of a list, the lines of a text
	public final void move(final boolean down, final int time) {
		final int rows = rows();
		if(type == 2) {
			// Text scrolls by whole lines. Math.max keeps the bound at 0 when the text is shorter
			// than the view, so such a text never scrolls.
			scroll = MathUtil.limit(scroll + (down ? 1 : -1), Math.max(0, lines.length - rows));
		} else if(type != 1 && items != null && items.length > 0) {
			// The cursor wraps from the last item to the first and back.
			cursor = MathUtil.normalizeMod(cursor + (down ? 1 : -1), items.length);
			// If the cursor moved above the window, the window moves up to it.
			scroll = MathUtil.limit(scroll, cursor);
			// If the cursor moved below the window, the window moves down so it is the last row.
			// With 4 rows, scroll 2 and cursor 6, scroll becomes 3 and rows 3 to 6 show.
			if(cursor >= scroll + rows) {
				scroll = cursor - rows + 1;
			}
		}
	}

	// left or right: yes or no, the value of an option
	public final void toggle() {
		if(type == 1) {
			// Flips between yes (0) and no (1).
			cursor ^= 1;
		} else if(type == 7) {
			// An option's value flips between 0 and 1; the item id is the value.
			items[cursor] ^= 1;
		}
	}

	public final boolean isVisible() {
		return visible;
	}

	public final boolean isFinished() {
		return !visible;
	}

	public final boolean isCancellable() {
		// A yes/no question must be answered, never dismissed.
		return type != 1;
	}

	public final void clear() {
		visible = false;
		title = null;
		lines = null;
		items = null;
		labels = null;
		enabled = null;
		info = null;
		cursor = 0;
		scroll = 0;
		result = -1;
	}

	public final void dispose() {
		clear();
		// The font is shared by every dialog. The next dialog built loads it again.
		font = null;
	}

	private boolean hasTitle() {
		return title != null && title.length() > 0;
	}

	// how many rows of text or items the dialog shows at once
	private int rows() {
		// The rows that fit between the padding; integer division drops a partial row. A title
		// takes one row.
		final int most = (BOTTOM - TOP - 2 * PAD) / font.lineHeight - (hasTitle() ? 1 : 0);
		switch(type) {
		case 1:
			// The text, then a blank row, then the answer row: 3 lines of text make 5 rows.
			return Math.min(lines.length, most - 2) + 2;
		case 3:
		case 7:
			return Math.min(items.length, most);
		case 6:
			// Half the height lists the items and the rest holds the info panel.
			return most / 2;
		}
		return most;
	}

	public final void draw(final Graphics g, final int time) {
		final SpriteSheet sheet = ResourceLoader.sheet;
		final int lineHeight = font.lineHeight;

		if(type == 4) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
			g.setColor(255, 255, 255);
			g.drawRect(X + 11, 279, WIDTH - 23, 11);
			// The cursor is capped at 100, so the bar never runs past its frame. At 50 it fills
			// half of WIDTH - 26.
			Renderer.tileSpritesX(g, sheet, 4, X + 13, (WIDTH - 26) * MathUtil.limit(cursor, 100) / 100, 281);
			return;
		}

		final int rows = rows();
		// These types span TOP to BOTTOM; the others are sized to their rows and centred between
		// TOP and BOTTOM.
		final boolean full = type == 2 || type == 6 || type == 8;
		final int height = full ? BOTTOM - TOP : (rows + (hasTitle() ? 1 : 0)) * lineHeight + 2 * PAD;
		final int y = full ? TOP : (BOTTOM + TOP - height) / 2;
		g.setColor(0, 0, 96);
		g.fillRect(X, y, WIDTH, height);
		Renderer.tileSpritesX(g, sheet, 0, X, WIDTH, y);
		// The bottom and right borders are moved in by one frame so they lie inside the box.
		Renderer.tileSpritesX(g, sheet, 0, X, WIDTH, y + height - sheet.frames[0].height);
		Renderer.tileSpritesY(g, sheet, 1, y, height, X);
		Renderer.tileSpritesY(g, sheet, 1, y, height, X + WIDTH - sheet.frames[1].width);

		final int x = X + PAD;
		final int width = WIDTH - 2 * PAD;
		int top = y + PAD;
		if(hasTitle()) {
			g.setColor(0, 0, 160);
			g.fillRect(x, top, width, lineHeight);
			Renderer.drawWrappedText(g, title, font, time, 40, false, true, x, top, width, lineHeight);
			top += lineHeight;
		}

		switch(type) {
		case 1:
			Renderer.drawLines(g, lines, x, top, width, (rows - 2) * lineHeight, font, 0, true, null);
			final int answerY = top + (rows - 1) * lineHeight;
			g.setColor(200, 120, 0);
			// Highlights the left half for yes (cursor 0) or the right half for no (cursor 1).
			g.fillRect(x + cursor * width / 2, answerY, width / 2, lineHeight);
			drawCentered(g, ResourceLoader.getString(40), x, answerY, width / 2);
			drawCentered(g, ResourceLoader.getString(41), x + width / 2, answerY, width / 2);
			break;

		case 2:
			Renderer.drawLines(g, lines, x, top, width, rows * lineHeight, font, scroll, false, null);
			break;

		default:
			if(items == null) {
				break;
			}
			// Only the rows from scroll to scroll + rows are drawn.
			for(int i = scroll; i < items.length && i < scroll + rows; i++) {
				final int rowY = top + (i - scroll) * lineHeight;
				if(i == cursor) {
					g.setColor(200, 120, 0);
					g.fillRect(x, rowY, width, lineHeight);
				} else if(enabled != null && !enabled[i]) {
					g.setColor(80, 80, 80);
					g.fillRect(x, rowY, width, lineHeight);
				}
				Renderer.drawString(g, x + 2, rowY + 1, labels[i], font);
				if(type == 7) {
					// sound is on at 1, vibration at 0 (as GameScreen.showOptions sets them)
					final boolean on = (items[i] == 1) == (i == 1);
					final String value = ResourceLoader.getString(on ? 42 : 43);
					Renderer.drawString(g, x + width - 2 - font.textWidth(value), rowY + 1, value, font);
				}
			}
			if(type == 6 && info != null && items.length > 0) {
				final int panelY = top + rows * lineHeight;
				g.setColor(255, 255, 255);
				g.drawLine(x, panelY + 2, x + width, panelY + 2);
				// The panel text is looked up by item id, not by row, so info[0] needs an entry
				// for every id in items.
				final String[] panel = wrap(((String[]) info[0])[getItemId()], width);
				Renderer.drawLines(g, panel, x, panelY + 6, width, y + height - panelY - 6 - PAD, font, 0, false, null);
			}
		}
	}

	private static void drawCentered(final Graphics g, final String s, final int x, final int y, final int width) {
		Renderer.drawString(g, x + (width - font.textWidth(s)) / 2, y + 1, s, font);
	}

	// Breaks text into lines no wider than width, between words.
	private static String[] wrap(final String text, final int width) {
		final Vector result = new Vector();
		final String[] words = ArrayUtil.split(text, ' ');
		String line = "";
		for(int i = 0; i < words.length; i++) {
			final String word = words[i];
			final String longer = line.length() == 0 ? word : line + " " + word;
			// The first word of a line is always taken, so a word wider than width stands alone on
			// its own line and is never split.
			if(line.length() > 0 && font.textWidth(longer) > width) {
				result.addElement(line);
				line = word;
			} else {
				line = longer;
			}
		}
		if(line.length() > 0) {
			result.addElement(line);
		}
		final String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}
}
