package unnamed;

/** Header and frame settings of an MNG stream as read by PngReader. */
public class ImageInfo {
	public int x;
	public int y;
	public int width;
	public int height;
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
	public int dataOffset;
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
