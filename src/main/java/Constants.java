/**
 * Shared integer constants for the frame rate and tile size.
 */
public interface Constants {
	public static final int FRAME_RATE = 60;

	public static final int TILE_SIZE = 64;
}
