import javax.microedition.lcdui.Image;

// An image and its frames; the index into frames is the frame id, missing ids are null.
public final class SpriteSheet {
	public final Image image;
	public final Rect[] frames;

	public SpriteSheet(final Image image, final Rect[] frames) {
		this.image = image;
		this.frames = frames;
	}
}
