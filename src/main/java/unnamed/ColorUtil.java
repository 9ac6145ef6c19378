/*
 * Packs three channel values, each masked to eight bits, into 0xRRGGBB.
 */
package unnamed;

public final class ColorUtil {
	public static int packRgb(int red, int green, int blue) {
		return (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
	}
}
