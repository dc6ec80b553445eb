/**
 * A mutable rectangle whose right() and bottom() are exclusive edges; for example, x 10 and width
 * 5 give right 15.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final int right() {
		return x + width;
	}

	public final int bottom() {
		return y + height;
	}
}
