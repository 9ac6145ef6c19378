/*
 * Reads a chunked stream: a leading magic signature, then chunks that each carry a 4-byte
 * big-endian length, a 4-byte tag, the data and a 4-byte trailer. Streams form a chain through
 * next and prev. The root owns the InputStream and the per-chunk state, and a linked decoder reads
 * through it. advance reads each header on the root and calls the decoder's decode, whose result
 * code says whether to drop the rest of the chunk, stop or go on. The decoder pulls bytes with
 * readData.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class ChunkStream {
	private boolean atEnd;
	/**
	 * These are the codes decode returns. On CHUNK_DATA, advance moves on to the next chunk.
	 * CHUNK_FINISH also marks the decoder finished. CHUNK_SKIP has the chunk dropped on the next
	 * pass. CHUNK_FINISH and CHUNK_SKIP make advance return true, and CHUNK_FINISHED makes it
	 * return false.
	 */
	protected static final int CHUNK_FINISHED = 3;
	protected static final int CHUNK_SKIP = 2;
	protected static final int CHUNK_FINISH = 1;
	protected static final int CHUNK_DATA = 0;
	private int chunkRemaining;
	private int chunkLength;
	private boolean skipChunk;
	private InputStream input;
	private byte[] chunkHeader;
	private byte[] chunkCrc;
	private byte[] magic;
	private ChunkStream next;
	private ChunkStream prev;

	protected ChunkStream(InputStream input, byte[] magic) {
		// reset runs first because it clears magic and the links, which the following lines then
		// set.
		reset();
		this.input = input;
		this.magic = magic;
	}

	protected ChunkStream(ChunkStream parent, byte[] magic) {
		reset();
		// The child gets no input of its own; the link lets it read through the parent chain's
		// stream.
		parent.linkTo(this);
		this.magic = magic;
	}

	private void reset() {
		magic = null;
		atEnd = false;
		chunkLength = 0;
		chunkHeader = new byte[4];
		chunkCrc = new byte[4];
		chunkRemaining = 0;
		skipChunk = false;
		next = this;
		prev = this;
	}

	protected final void linkTo(ChunkStream downstream) {
		if (next != this) return;
		if (prev != this) {
			unlink();
		}
		downstream.next = this;
		prev = downstream;
	}

	protected final void unlink() {
		if (next != this) return;
		prev.next = prev;
		prev = this;
	}

	public abstract int decode() throws IOException;

	// Reads chunk headers from the root stream and hands each chunk to the linked decoder
	public final boolean advance() throws IOException {
		// Follows next links to the root, the stream whose next is itself; all chunk state below
		// lives there.
		ChunkStream last = this;
		while (last.next != last) {
			last = last.next;
		}

		boolean ready = true;
		while (ready && last.input.available() > 0) {
			if (last.skipChunk) {
				// A chunk marked for skipping is only passed over when it was partly read or
				// empty; an untouched chunk stays and is offered to decode again.
				if (last.chunkRemaining != last.chunkLength || last.chunkLength == 0) {
					if (last.chunkRemaining > 0) {
						last.input.skip(last.chunkRemaining);
						last.chunkRemaining = 0;
					}
					last.input.skip(last.chunkCrc.length);
				}
				last.skipChunk = false;
			}

			// A new 8-byte header is read unless the current chunk is untouched, for example
			// length 13 with all 13 bytes left.
			if (last.chunkRemaining != last.chunkLength || last.chunkLength == 0) {
				byte[] header = new byte[8];
				int read = last.input.read(header, 0, header.length);
				if (read < header.length) {
					ready = false;
					continue;
				}
				last.chunkLength = readInt(header, 0);
				System.arraycopy(header, 4, last.chunkHeader, 0, last.chunkHeader.length);
				last.chunkRemaining = last.chunkLength;
			}

			int result = last.prev.decode();
			if (result == CHUNK_DATA || result == CHUNK_FINISH) {
				// Drops what the decoder left of the chunk, then the 4-byte trailer, so the next
				// pass starts at a header.
				last.input.skip(last.chunkRemaining);
				last.chunkRemaining = 0;
				last.input.skip(last.chunkCrc.length);
			}
			if (result == CHUNK_FINISH) {
				last.prev.atEnd = true;
			}
			if (result == CHUNK_SKIP) {
				last.skipChunk = true;
			}
			if (result == CHUNK_FINISHED) {
				break;
			}
			if (result != CHUNK_DATA) {
				return true;
			}
		}
		return false;
	}

	public final void validateHeader() throws IOException {
		boolean valid = readMagic(input);
		if (!valid) {
			closeStream();
		}
	}

	public final void closeStream() throws IOException {
		input.close();
		input = null;
		atEnd = false;
		chunkLength = 0;
		chunkHeader = new byte[4];
		chunkCrc = new byte[4];
		chunkRemaining = 0;
		skipChunk = false;
	}

	public final boolean isDone() throws IOException {
		if (!atEnd && next.input.available() > 0) {
			return false;
		}
		return true;
	}

	protected final int currentChunkLength() {
		return next.chunkLength;
	}

	protected final byte[] currentChunkHeader() {
		return next.chunkHeader;
	}

	/**
	 * Returns -1 when the root input has nothing available and 0 when the chunk is used up.
	 * Otherwise it reads the smaller of requested and what is left into buffer from index 0: 2048
	 * requested with 100 left reads at most 100.
	 */
	protected final int readData(byte[] buffer, int requested) throws IOException {
		if (next.input.available() <= 0) {
			return -1;
		}
		if (next.chunkRemaining <= 0) {
			return 0;
		}

		int got;
		if (requested < next.chunkRemaining) {
			got = next.input.read(buffer, 0, requested);
		} else {
			got = next.input.read(buffer, 0, next.chunkRemaining);
		}
		if (got > 0) {
			next.chunkRemaining -= got;
		}
		return got;
	}

	private boolean readMagic(InputStream stream) {
		byte[] buf = new byte[magic.length];
		try {
			int n = stream.read(buf, 0, magic.length);
			if (n < magic.length) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return equalBytes(buf, 0, magic, 0, magic.length);
	}

	protected static boolean matchesTag(String tag, byte[] data) {
		return equalBytes(data, 0, tag.getBytes(), 0, 4);
	}

	private static boolean equalBytes(byte[] a, int offA, byte[] b, int offB, int count) {
		for (int i = 0; i < count; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Big-endian: bytes 00 00 01 2C give 300.
	 */
	public static int readInt(byte[] data, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value <<= 8;
			value = value | (data[i + offset] & 0xff);
		}
		return value;
	}
}
