/*
 * A plain holder of public fields with no behaviour of its own; other code fills and reads them,
 * and pixels and palette are left null until set.
 */
package unnamed;

/** Header and frame settings of an MNG stream as read by MngReader. */
public class ImageInfo {
	public int frameWidth;
	public int frameHeight;
	public int ticksPerSecond;
	public int layerCount;
	public int frameCount;
	public int frameDelay;
	public int flags;
	public byte colorDepth;
	public byte paletteType;
	public int paletteSize;
	public int transparentIndex;
	public byte bitsPerPixel;
	public byte[] palette;
	public byte alphaMode;
	public byte compression;
	public byte interlace;
	public byte filter;
	public int interframeDelay;
	public int dataLength;
	public int reserved;
	public int imageWidthBits;
	public int paddingTop;
	public int paddingBottom;
	public int checksum;
	public int[] pixels;
	public byte format;

	public ImageInfo() {
	}
}
