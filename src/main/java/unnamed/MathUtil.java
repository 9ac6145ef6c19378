/*
 * Small static integer and float helpers: clamping to a range, absolute value, and a float sine
 * over Math.sin.
 */
package unnamed;

public final class MathUtil {
	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	public static float sin(float radians) {
		return (float) Math.sin(radians);
	}
}
