/*
 * Draws sprite frames and bitmap-font text onto a Graphics, clipping each draw in software against
 * a caller area and an optional static renderer-wide clip rectangle. Every draw ends in
 * drawImageClipped, which intersects the rectangles, narrows the Graphics clip to the visible
 * part, draws, then restores the Graphics clip. drawWrappedText and drawLines build on drawString,
 * and the tileSprites methods repeat one frame along an axis.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Renderer {
	/**
	 * Renderer-wide clip, applied only while clipSet is true and kept apart from the Graphics
	 * clip.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static boolean clipSet = false;

	/**
	 * Characters with no glyph index or no frame draw nothing but still advance by the fallback's
	 * advance. Each glyph is centred in the line: lineHeight 12 and frame height 8 give offset 2.
	 */
	public static final void drawString(final Graphics g, final int x, int y, final String s, final BitmapFont bfnt) {
		if(s != null) {
			final Rect[] frames = bfnt.sheet.frames;
			int startX = x;
			final int lineHeight = bfnt.lineHeight;
			final int fallbackAdvance = BitmapFont.advance(bfnt.fallback, bfnt, true);

			for(int i = 0, length = s.length(); i != length; i++) {
				final char c = s.charAt(i);
				final int glyph;

				if((glyph = BitmapFont.charIndex(c, bfnt)) >= 0 && frames[glyph] != null) {
					final int offsetY = (lineHeight - frames[glyph].height) / 2;
					drawSprite(g, bfnt.sheet, glyph, false, startX, y + offsetY);
					startX += BitmapFont.advance(glyph, bfnt, true);
				} else {
					startX += fallbackAdvance;
				}
			}
		}
	}

	// Text wider than the area is moved back and forth over time instead of being cut off.
	public static final void drawWrappedText(final Graphics g, final String s, final BitmapFont bfnt, final int time, final int speed, final boolean centerVertical, final boolean centerHorizontal, final int areaX, final int areaY, final int areaW, final int areaH) {
		final int stringWidth = bfnt.textWidth(s);
		Rect clip = new Rect(areaX, areaY, areaW, areaH);
		Rect clip2;

		// Narrows the area to its overlap with the current renderer clip, so the text cannot
		// escape an enclosing clip.
		if((clip2 = getClip()) != null) {
			if(clip.x < clip2.x) {
				clip.width -= (clip2.x - clip.x);
				clip.x = clip2.x;
			}
			if(clip.right() > clip2.right()) {
				clip.width -= (clip.right() - clip2.right());
			}
			if(clip.y < clip2.y) {
				clip.height -= (clip2.y - clip.y);
				clip.y = clip2.y;
			}
			if(clip.bottom() > clip2.bottom()) {
				clip.height -= (clip.bottom() - clip2.bottom());
			}
		}

		if(clip.height > 0 && clip.width > 0) {
			int textY = areaY;
			int textX = areaX;

			if(centerVertical) {
				// The shift binds after the subtraction: areaH 20 and lineHeight 11 give (9 >> 1)
				// = 4 below areaY.
				textY = (areaH - bfnt.lineHeight >> 1) + areaY;
			}

			final int spare;

			if((spare = areaW - stringWidth) < 0) {
				// Overflowing text sweeps back and forth, and padding holds the negative travel in
				// thousandths: areaW 100, text width 150 and fallback width 8 give spare -50,
				// padding -65500 and travel -65 px.
				final int padding = (spare - 2 * bfnt.textWidth("" + bfnt.fallback)) * 1000 + 500;
				final int startX = areaX + bfnt.textWidth("" + bfnt.fallback);
				final int period = Math.max(1, -padding / Math.max(1, Math.abs(speed)));
				// Direction flips every period: with period 65, time 70 falls in period 1, which
				// is odd, so the text moves backward.
				final boolean backward = (time / period & 0x1) == 0x1;
				final int phase = MathUtil.normalizeMod(time % period, period);
				if(backward) {
					textX = startX + padding / 1000 - MathUtil.scaleBy(padding / 1000, phase);
				} else {
					textX = startX + MathUtil.scaleBy(padding / 1000, phase);
				}
			} else if(centerHorizontal) {
				textX = areaX + (spare >> 1);
			}

			// Draws inside the narrowed area, then puts back the previous clip; a null previous
			// clip is cleared again.
			restoreClip(clip);
			drawString(g, textX, textY, s, bfnt);
			restoreClip(clip2);
		}
	}

	/**
	 * Returns the index of the first line not drawn, so the caller can continue from there. Lines
	 * are drawn only while a whole line still fits, so height 50 with lineHeight 12 fits four.
	 */
	public static final int drawLines(final Graphics g, final String[] lines, final int x, final int y, final int width, final int height, BitmapFont bfnt, int from, final boolean center, int[] lineOffsets) {
		final int lineHeight = bfnt.lineHeight;
		int lineX = x;
		int lineY = y;

		while(from < lines.length && lineY + lineHeight <= y + height) {
			final String s = lines[from];
			if(center) {
				lineX = x + (width - bfnt.textWidth(s) >> 1);
			}

			drawString(g, lineX, lineY, s, bfnt);

			from++; lineY += lineHeight;
		}

		return from;
	}

	public static final void drawSpriteClipped(final Graphics g, final SpriteSheet sheet, final int index, final boolean flip, final int x, final int y, final int areaX, final int areaY, final int areaW, final int areaH) {
		drawImageClipped(g, sheet.image, false, x, y, sheet.frames[index], areaX, areaY, areaW, areaH);
	}

	public static final void drawSprite(final Graphics g, final SpriteSheet sheet, final int index, final boolean flip, final int x, final int y) {
		final Rect frame = sheet.frames[index];
		drawImageClipped(g, sheet.image, flip, x, y, frame, 0, 0, GameScreen.WIDTH, GameScreen.HEIGHT);
	}

	/**
	 * Intersects the frame placed at x,y with the area and then with the renderer clip, returning
	 * as soon as nothing remains visible.
	 */
	private static void drawImageClipped(final Graphics g, final Image img, final boolean flip, int x, int y, final Rect src, final int areaX, final int areaY, final int areaW, final int areaH) {
		final int regionY = y;
		final int regionX = x;
		int drawWidth = src.width;
		int drawHeight = src.height;
		// drawWidth first becomes the right edge: x -10, width 30 and areaX 0 leave 20 px starting
		// at 0.
		if(x < areaX) {
			if((drawWidth += x) <= areaX) { return; } // Nothing to draw.
			drawWidth -= areaX;
			x = areaX;
		}
		if(y < areaY) {
			if((drawHeight += y) <= areaY) { return; } // Nothing to draw.
			drawHeight -= areaY;
			y = areaY;
		}
		if(drawHeight + y >= areaY + areaH) { drawHeight = areaY + areaH - y; } // doesn't go over the bottom edge
		if(drawWidth + x >= areaX + areaW) { drawWidth = areaX + areaW - x; } // doesn't go outside the right edge
		if(x >= areaX + areaW) { return; }
		if(y >= areaY + areaH) { return; }

		if(x < areaX) { drawWidth = drawWidth - areaX - x; x = areaX; }
		if(x + drawWidth > areaX + areaW) { drawWidth = drawWidth - drawWidth - areaW + areaX; }
		if(drawWidth <= 0) { return; } // Nothing to draw.

		if(y < areaY) { drawHeight -= areaY - y; y = areaY; }
		if(y + drawHeight > areaY + areaH) { drawHeight = drawHeight - drawHeight - areaH + areaY; }
		if(drawHeight <= 0) { return; } // Nothing to draw.

		if(clipSet) {
			if(x < clipX) { drawWidth -= (clipX - x); x = clipX; }
			if(y < clipY) { drawHeight -= (clipY - y); y = clipY; }
			if(x + drawWidth > clipX + clipWidth) { drawWidth = clipX + clipWidth - x; } // doesn't go over the clip right edge
			if(y + drawHeight > clipY + clipHeight) { drawHeight = clipY + clipHeight - y; } // doesn't go over the clip bottom edge
		}

		if(drawWidth <= 0) { return; } // Nothing to draw.
		if(drawHeight <= 0) { return; } // Nothing to draw.

		// Saving and restoring the Graphics clip keeps callers' own clip intact.
		final int oldX = g.getClipX();
		final int oldY = g.getClipY();
		final int oldW = g.getClipWidth();
		final int oldH = g.getClipHeight();
		if(flip) {
			g.setClip(x, y, drawWidth, drawHeight);
			g.drawRegion(img, src.x, src.y, src.width, src.height, Sprite.TRANS_MIRROR, regionX, regionY, (Graphics.TOP | Graphics.LEFT));
		} else {
			g.setClip(x, y, drawWidth, drawHeight);
			// The whole sheet is offset so the frame's top-left lands at the unclipped position,
			// and the narrowed clip exposes only the visible part of that frame.
			g.drawImage(img, regionX-src.x, regionY-src.y, (Graphics.TOP | Graphics.LEFT));
		}

		g.setClip(oldX,oldY,oldW,oldH);
	}

	public static final Rect getClip() {
		return clipSet ? new Rect(clipX, clipY, clipWidth, clipHeight) : null;
	}

	/**
	 * A null area clears the clip. Either way the previously set clip, or null, is returned for
	 * later restoring.
	 */
	public static final Rect restoreClip(final Rect area) {
		if(area == null) {
			final Rect rect = setClip(0, 0, 0, 0);
			clipSet = false;
			return rect;
		}
		return setClip(area.x, area.y, area.width, area.height);
	}

	/**
	 * Always marks the clip as set and returns the previous clip, or null.
	 */
	public static final Rect setClip(final int x, final int y, final int clipWidth, final int clipHeight) {
		final Rect previous = (Renderer.clipSet) ? new Rect(Renderer.clipX, Renderer.clipY, Renderer.clipWidth, Renderer.clipHeight) : null;
		Renderer.clipX = x;
		Renderer.clipY = y;
		Renderer.clipWidth = clipWidth;
		Renderer.clipHeight = clipHeight;
		Renderer.clipSet = true;
		return previous;
	}

	public static final int lineIndex(int y, BitmapFont bfnt) {
		return y / bfnt.lineHeight;
	}

	/**
	 * Each copy is clipped to the remaining width, so width 100 with a 32 px frame draws at
	 * offsets 0, 32, 64 and 96, with the last copy cut to 4 px.
	 */
	public static final void tileSpritesX(final Graphics g, final SpriteSheet sprite, final int i, final int x, final int width, final int y) {
		final int xTo = x + width;
		int drawingX = x;
		final int spriteWidth = sprite.frames[i].width;
		final int spriteHeight = sprite.frames[i].height;

		while(drawingX < xTo) {
			drawSpriteClipped(g, sprite, i, false, drawingX, y, drawingX, y, xTo-drawingX, spriteHeight);
			drawingX += spriteWidth;
		}
	}

	/**
	 * Works like tileSpritesX, stacking copies downward and cutting the last one to the remaining
	 * height.
	 */
	public static final void tileSpritesY(final Graphics g, final SpriteSheet sprite, final int i, final int y, final int height, final int x) {
		final int yTo = y + height;
		int drawingY = y;
		final int spriteHeight = sprite.frames[i].height;
		final int spriteWidth = sprite.frames[i].width;

		while(drawingY < yTo) {
			drawSpriteClipped(g, sprite, i, false, x, drawingY, x, drawingY, spriteWidth, yTo - drawingY);
			drawingY += spriteHeight;
		}
	}
}
