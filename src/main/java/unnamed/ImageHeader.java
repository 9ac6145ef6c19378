/*
 * Plain holder for one image's header fields, with row and data arrays and two counters starting
 * at zero.
 */
package unnamed;

public class ImageHeader {
	public int width;
	public int height;
	public byte compressionMethod;
	public byte colorType;
	public byte depth;
	public byte filterMethod;
	public byte interlaceMethod;
	public int count = 0;
	public byte[][] rows;
	public int offset = 0;
	public byte[] data;
}
