package unnamed;

public class PixelBuffer {
	public int width;
	public int height;
	public byte format;
	public byte flags;
	public byte depth;
	public byte pad;
	public byte mode;
	public int count = 0;
	public byte[][] rows;
	public int offset = 0;
	public byte[] data;
}
