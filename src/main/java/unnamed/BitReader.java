/*
 * Fills a 64-bit buffer with input bytes, lowest bits first, so peekBits reads the next stream
 * bits and skipBits drops them. hasBits and peekBits report a shortfall instead of waiting, which
 * lets a decoder pause until setInput supplies the next block.
 */
package unnamed;

/** Least-significant-bit-first reader over the byte blocks handed to an inflater. */
public final class BitReader {
	private byte[] data;
	private int position;
	private int limit;
	private long buffer;
	private int bufferedBits;

	public void setInput(byte[] data, int offset, int length) {
		this.data = data;
		position = offset;
		limit = offset + length;
	}

	public int availableBits() {
		return bufferedBits + ((limit - position) << 3);
	}

	public boolean hasBits(int count) {
		pull(count);
		return bufferedBits >= count;
	}

	public int peekBits(int count) {
		pull(count);
		if (bufferedBits < count) {
			return -1;
		}
		return (int) (buffer & ((1L << count) - 1));
	}

	public void skipBits(int count) {
		buffer >>>= count;
		bufferedBits -= count;
	}

	public void alignToByte() {
		skipBits(bufferedBits & 7);
	}

	public void clear() {
		data = null;
		position = 0;
		limit = 0;
		buffer = 0;
		bufferedBits = 0;
	}

	private void pull(int count) {
		// Stops at 56 buffered bits so that the next whole byte still fits in the long.
		while (bufferedBits < count && bufferedBits <= 56 && position < limit) {
			buffer |= (long) (data[position++] & 0xff) << bufferedBits;
			bufferedBits += 8;
		}
	}
}
