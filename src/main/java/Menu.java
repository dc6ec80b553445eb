/*
 * Menu keeps two parallel arrays, labels and actions, that share one index, current. browse moves
 * that index and stores the time and a start offset for a slide. draw then eases the label from
 * that offset back to the centre over SLIDE_TIME ms, between arrow sprites 2 and 3, clipped so the
 * label never covers them. After release, getAction and draw can no longer be called.
 */
import javax.microedition.lcdui.Graphics;

// A carousel that shows one entry at a time; left and right browse it, wrapping around.
final class Menu {
	private static final int SLIDE_TIME = 200;

	private final int category;
	private String[] labels;
	private int[] actions;
	private final int width;
	private final BitmapFont font;
	private int current;
	/**
	 * Starting at -SLIDE_TIME means a first draw at time 0 has elapsed 200 ms, so interpolate
	 * returns 0 and nothing slides.
	 */
	private int changeTime = -SLIDE_TIME;
	private int slideFrom;

	Menu(final int category, final String[] labels, final int[] actions, final int width, final BitmapFont font) {
		this.category = category;
		this.labels = labels;
		this.actions = actions;
		this.width = width;
		this.font = font;
	}

	public final int getCategory() {
		return category;
	}

	public final int getAction() {
		return actions[current];
	}

	public final void browse(final boolean forward, final int time) {
		// Labels must not be empty, since a modulus of zero throws. Going back from 0 of 3 gives
		// -1 % 3 = -1, then -1 + 3 = 2.
		current = MathUtil.normalizeMod(current + (forward ? 1 : -1), labels.length);
		changeTime = time;
		// For width 200, forward starts the new label 100 px right of centre and backward 100 px
		// left.
		slideFrom = forward ? width / 2 : -width / 2;
	}

	public final void draw(final Graphics g, final int x, final int y, final int time) {
		final int height = getHeight();
		g.setColor(0, 0, 64);
		g.fillRect(x, y, width, height);
		final SpriteSheet sheet = ResourceLoader.sheet;
		Renderer.drawSprite(g, sheet, 2, false, x + 2, y + (height - sheet.frames[2].height) / 2);
		Renderer.drawSprite(g, sheet, 3, false, x + width - 2 - sheet.frames[3].width, y + (height - sheet.frames[3].height) / 2);

		final String label = labels[current];
		final int offset = MathUtil.interpolate(time, changeTime, slideFrom, 0, SLIDE_TIME);
		// The 12 px inset on each side keeps a sliding label off the arrows; the old clip is
		// restored after drawing.
		final Rect old = Renderer.setClip(x + 12, y, width - 24, height);
		Renderer.drawString(g, x + offset + (width - font.textWidth(label)) / 2, y + 4, label, font);
		Renderer.restoreClip(old);
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return font.lineHeight + 8;
	}

	public final void release() {
		labels = null;
		actions = null;
	}
}
