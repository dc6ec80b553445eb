final class MathUtil {
	// The remainder of value / mod, always in 0..mod-1.
	public static int normalizeMod(final int value, final int mod) {
		final int r = value % mod;
		return r < 0 ? r + mod : r;
	}

	// value scaled by a factor given in thousandths.
	public static int scaleBy(final int value, final int permille) {
		return value * permille / 1000;
	}

	// value kept within 0..max.
	public static int limit(final int value, final int max) {
		return value < 0 ? 0 : (value > max ? max : value);
	}

	public static int cap(final int max, final int value) {
		return value > max ? max : value;
	}

	// Goes linearly from 'from' at time start to 'to' at start + duration, and stays there.
	public static int interpolate(final long now, final long start, final int from, final int to, final int duration) {
		final long elapsed = now - start;
		if(elapsed <= 0) {
			return from;
		}
		if(elapsed >= duration) {
			return to;
		}
		return from + (int) ((to - from) * elapsed / duration);
	}
}
