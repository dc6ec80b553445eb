// A font drawn from a sprite sheet whose frame ids are the character codes.
public final class BitmapFont {
	public final SpriteSheet sheet;
	public final int lineHeight;
	public final char fallback = ' '; // stands for every character the font has no glyph for
	public final Object resource; // the font's image, as ResourceLoader caches it
	private final boolean monospace;
	private final boolean spacing;
	private int widest;

	public BitmapFont(final String objName, final String pngName, final boolean monospace, final boolean spacing) {
		this.monospace = monospace;
		this.spacing = spacing;
		sheet = ResourceLoader.loadSprites(objName, pngName);
		resource = sheet.image;
		int height = 0;
		for(int i = 0; i < sheet.frames.length; i++) {
			if(sheet.frames[i] != null) {
				height = Math.max(height, sheet.frames[i].height);
				widest = Math.max(widest, sheet.frames[i].width);
			}
		}
		lineHeight = height + 2;
	}

	public final int textWidth(final String s) {
		int width = 0;
		for(int i = 0; i < s.length(); i++) {
			final int glyph = charIndex(s.charAt(i), this);
			width += advance(glyph >= 0 ? glyph : fallback, this, true);
		}
		return width;
	}

	// The glyph of c, or -1 when the font has none.
	public static int charIndex(final char c, final BitmapFont font) {
		return c < font.sheet.frames.length && font.sheet.frames[c] != null ? c : -1;
	}

	// How far the pen moves after the glyph; a glyph without a frame takes half the widest one.
	public static int advance(final int glyph, final BitmapFont font, final boolean spaced) {
		final Rect frame = glyph >= 0 && glyph < font.sheet.frames.length ? font.sheet.frames[glyph] : null;
		final int width = font.monospace ? font.widest : (frame == null ? font.widest / 2 : frame.width);
		return width + (spaced && font.spacing ? 1 : 0);
	}
}
