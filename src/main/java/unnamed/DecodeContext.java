/*
 * Inflates a zlib stream as a resumable state machine. inflate runs the step for the current state
 * until the output is full. Any step that lacks bits returns what has been produced so far without
 * consuming anything, so the same step retries after setInput supplies more. Block headers build
 * HuffmanTable decoders. Literals and back-references pass through emit into a 32 KB ring window,
 * and copies read back from that window. isFinished turns true after the final block's end code.
 */
package unnamed;

/**
 * Inflater for one zlib stream (RFC 1950 / RFC 1951) that can stop whenever its input
 * runs out and resume when more is given through setInput.
 */
public final class DecodeContext {
	private static final int WINDOW_SIZE = 32768;
	private static final int WINDOW_MASK = WINDOW_SIZE - 1;

	private static final int STATE_ZLIB_HEADER = 0;
	private static final int STATE_BLOCK_HEADER = 1;
	private static final int STATE_STORED_LENGTH = 2;
	private static final int STATE_STORED_DATA = 3;
	private static final int STATE_TABLE_SIZES = 4;
	private static final int STATE_CODE_LENGTH_CODES = 5;
	private static final int STATE_CODE_LENGTHS = 6;
	private static final int STATE_LITERAL = 7;
	private static final int STATE_LENGTH_EXTRA = 8;
	private static final int STATE_DISTANCE = 9;
	private static final int STATE_DISTANCE_EXTRA = 10;
	private static final int STATE_COPY = 11;
	private static final int STATE_DONE = 12;

	/**
	 * Each character is an index into codeLengths, in the order the dynamic block header sends the
	 * three-bit code-length-code lengths.
	 */
	private static final String CODE_LENGTH_ORDER = "\020\021\022\000\010\007\011\006\012\005\013\004\014\003\015\002\016\001\017";
	private static final int[] LENGTH_BASE = new int[29];
	private static final int[] LENGTH_EXTRA_BITS = new int[29];
	private static final int[] DISTANCE_BASE = new int[30];
	private static final int[] DISTANCE_EXTRA_BITS = new int[30];

	private final BitReader reader = new BitReader();
	private byte[] window;
	private int windowPosition;
	/**
	 * Counts the bytes written so far and stops at WINDOW_SIZE once the window is full; a
	 * back-reference may reach no further back than this.
	 */
	private int totalOutput;
	private int state;
	private boolean lastBlock;
	private int storedRemaining;
	private HuffmanTable literalTable;
	private HuffmanTable distanceTable;
	private HuffmanTable codeLengthTable;
	/**
	 * Holds the literal lengths and then the distance lengths together, because a repeat run may
	 * cross from one into the other; 320 covers the maximum of 286 plus 30.
	 */
	private byte[] codeLengths = new byte[320];
	private int literalCodeCount;
	private int distanceCodeCount;
	private int codeLengthCodeCount;
	private int lengthIndex;
	/**
	 * Shared by several states: it holds the length code while its extra bits wait, the distance
	 * code, and the repeat code in readCodeLengths; -1 means none.
	 */
	private int pendingSymbol;
	private int copyLength;
	private int copyDistance;

	static {
		// Codes 0 to 7 have no extra bits and bases 3 to 10, and each later group of four adds one
		// bit: code 8 has base 11 with one bit, and code 27 has base 227 with five bits. Code 28
		// is fixed at 258 with no extra bits.
		int base = 3;
		for (int code = 0; code < 28; code++) {
			LENGTH_EXTRA_BITS[code] = code < 8 ? 0 : (code >> 2) - 1;
			LENGTH_BASE[code] = base;
			base += 1 << LENGTH_EXTRA_BITS[code];
		}
		LENGTH_BASE[28] = 258;
		base = 1;
		for (int code = 0; code < 30; code++) {
			// Codes 0 to 3 give distances 1 to 4, and each later pair adds one bit: code 4 covers
			// 5 to 6, and code 29 starts at 24577 with 13 extra bits.
			DISTANCE_EXTRA_BITS[code] = code < 4 ? 0 : (code >> 1) - 1;
			DISTANCE_BASE[code] = base;
			base += 1 << DISTANCE_EXTRA_BITS[code];
		}
	}

	public DecodeContext() {
		reset();
	}

	/** Prepares for a new zlib stream. */
	public void reset() {
		// The window is reused across streams; after release, reset allocates it again.
		if (window == null) {
			window = new byte[WINDOW_SIZE];
		}
		reader.clear();
		windowPosition = 0;
		totalOutput = 0;
		state = STATE_ZLIB_HEADER;
		lastBlock = false;
		pendingSymbol = -1;
		literalTable = null;
		distanceTable = null;
		codeLengthTable = null;
	}

	public void release() {
		reader.clear();
		window = null;
		literalTable = null;
		distanceTable = null;
		codeLengthTable = null;
	}

	/** Gives the next input bytes; only call once inflate has used up the previous ones. */
	public void setInput(byte[] data, int offset, int length) {
		reader.setInput(data, offset, length);
	}

	public boolean isFinished() {
		return state == STATE_DONE;
	}

	/**
	 * Writes up to length bytes into out; returns fewer only when the input is used up
	 * or the stream has ended.
	 */
	public int inflate(byte[] out, int offset, int length) throws FormatException {
		int produced = 0;
		while (produced < length) {
			int bits;
			int symbol;
			switch (state) {
			case STATE_ZLIB_HEADER:
				// CMF is the low byte and FLG the high byte. The check requires deflate, a window
				// of at most 32 KB, a valid mod-31 check value and no preset dictionary.
				if ((bits = reader.peekBits(16)) < 0) {
					return produced;
				}
				int method = bits & 0xff;
				int flags = bits >> 8;
				if ((method & 0x0f) != 8 || (method >> 4) > 7 || ((method << 8) | flags) % 31 != 0 || (flags & 0x20) != 0) {
					throw new FormatException("bad zlib header");
				}
				reader.skipBits(16);
				state = STATE_BLOCK_HEADER;
				break;
			case STATE_BLOCK_HEADER:
				// This state is reached after the final block's end code, so the stream ends here
				// without reading another header.
				if (lastBlock) {
					state = STATE_DONE;
					break;
				}
				if ((bits = reader.peekBits(3)) < 0) {
					return produced;
				}
				reader.skipBits(3);
				// Bit 0 marks the final block, and the next two bits give the type: 0 stored, 1
				// fixed Huffman, 2 dynamic.
				lastBlock = (bits & 1) != 0;
				switch (bits >> 1) {
				case 0:
					state = STATE_STORED_LENGTH;
					break;
				case 1:
					literalTable = HuffmanTable.fixedLiteral;
					distanceTable = HuffmanTable.fixedDistance;
					state = STATE_LITERAL;
					break;
				case 2:
					state = STATE_TABLE_SIZES;
					break;
				default:
					throw new FormatException("bad block type");
				}
				break;
			case STATE_STORED_LENGTH:
				// Repeating the alignment on resume skips nothing, because after the first call
				// the buffered bit count is a multiple of eight.
				reader.alignToByte();
				if (!reader.hasBits(32)) {
					return produced;
				}
				storedRemaining = reader.peekBits(16);
				reader.skipBits(16);
				// The second 16 bits must be the one's complement of the length; for example,
				// length 5 pairs with 0xfffa.
				if ((reader.peekBits(16) ^ 0xffff) != storedRemaining) {
					throw new FormatException("bad stored block length");
				}
				reader.skipBits(16);
				state = STATE_STORED_DATA;
				break;
			case STATE_STORED_DATA:
				while (storedRemaining > 0 && produced < length) {
					if ((bits = reader.peekBits(8)) < 0) {
						return produced;
					}
					reader.skipBits(8);
					emit(out, offset + produced++, (byte) bits);
					storedRemaining--;
				}
				if (storedRemaining == 0) {
					state = STATE_BLOCK_HEADER;
				}
				break;
			case STATE_TABLE_SIZES:
				if ((bits = reader.peekBits(14)) < 0) {
					return produced;
				}
				reader.skipBits(14);
				// Reads five bits each for the literal and distance counts and four for the
				// code-length count; fields of 29, 29 and 15 give 286, 30 and 19.
				literalCodeCount = (bits & 0x1f) + 257;
				distanceCodeCount = ((bits >> 5) & 0x1f) + 1;
				codeLengthCodeCount = (bits >> 10) + 4;
				if (literalCodeCount > 286 || distanceCodeCount > 30) {
					throw new FormatException("too many codes");
				}
				for (int i = 0; i < 19; i++) {
					codeLengths[i] = 0;
				}
				lengthIndex = 0;
				state = STATE_CODE_LENGTH_CODES;
				break;
			case STATE_CODE_LENGTH_CODES:
				while (lengthIndex < codeLengthCodeCount) {
					if ((bits = reader.peekBits(3)) < 0) {
						return produced;
					}
					reader.skipBits(3);
					codeLengths[CODE_LENGTH_ORDER.charAt(lengthIndex++)] = (byte) bits;
				}
				byte[] lengthCodeLengths = new byte[19];
				System.arraycopy(codeLengths, 0, lengthCodeLengths, 0, 19);
				// Copied out so the table sees exactly 19 lengths, with entries the header did not
				// send left at zero.
				codeLengthTable = new HuffmanTable(lengthCodeLengths);
				lengthIndex = 0;
				pendingSymbol = -1;
				state = STATE_CODE_LENGTHS;
				break;
			case STATE_CODE_LENGTHS:
				if (!readCodeLengths()) {
					return produced;
				}
				byte[] literalLengths = new byte[literalCodeCount];
				byte[] distanceLengths = new byte[distanceCodeCount];
				System.arraycopy(codeLengths, 0, literalLengths, 0, literalCodeCount);
				System.arraycopy(codeLengths, literalCodeCount, distanceLengths, 0, distanceCodeCount);
				literalTable = new HuffmanTable(literalLengths);
				distanceTable = new HuffmanTable(distanceLengths);
				codeLengthTable = null;
				state = STATE_LITERAL;
				break;
			case STATE_LITERAL:
				if ((symbol = literalTable.decode(reader)) < 0) {
					return produced;
				}
				// Symbol 256 ends the block, and symbols 257 to 285 are lengths, indexed from 0
				// into LENGTH_BASE.
				if (symbol < 256) {
					emit(out, offset + produced++, (byte) symbol);
				} else if (symbol == 256) {
					state = STATE_BLOCK_HEADER;
				} else if (symbol > 285) {
					throw new FormatException("bad length code");
				} else {
					pendingSymbol = symbol - 257;
					state = STATE_LENGTH_EXTRA;
				}
				break;
			case STATE_LENGTH_EXTRA:
				// Codes with no extra bits peek zero bits, which always succeeds and gives 0.
				if ((bits = reader.peekBits(LENGTH_EXTRA_BITS[pendingSymbol])) < 0) {
					return produced;
				}
				reader.skipBits(LENGTH_EXTRA_BITS[pendingSymbol]);
				copyLength = LENGTH_BASE[pendingSymbol] + bits;
				state = STATE_DISTANCE;
				break;
			case STATE_DISTANCE:
				if ((symbol = distanceTable.decode(reader)) < 0) {
					return produced;
				}
				if (symbol >= 30) {
					throw new FormatException("bad distance code");
				}
				pendingSymbol = symbol;
				state = STATE_DISTANCE_EXTRA;
				break;
			case STATE_DISTANCE_EXTRA:
				if ((bits = reader.peekBits(DISTANCE_EXTRA_BITS[pendingSymbol])) < 0) {
					return produced;
				}
				reader.skipBits(DISTANCE_EXTRA_BITS[pendingSymbol]);
				copyDistance = DISTANCE_BASE[pendingSymbol] + bits;
				// Rejects a distance that reaches before the first output byte; once 32768 bytes
				// are out, the cap makes every distance valid.
				if (copyDistance > totalOutput) {
					throw new FormatException("distance too far back");
				}
				state = STATE_COPY;
				break;
			case STATE_COPY:
				while (copyLength > 0 && produced < length) {
					// Because emit advances the window during the copy, a distance shorter than
					// the length repeats fresh output: distance 1 and length 4 after 'a' give
					// 'aaaa'.
					emit(out, offset + produced++, window[(windowPosition - copyDistance) & WINDOW_MASK]);
					copyLength--;
				}
				if (copyLength == 0) {
					state = STATE_LITERAL;
				}
				break;
			default:
				return produced;
			}
		}
		return produced;
	}

	private boolean readCodeLengths() throws FormatException {
		int total = literalCodeCount + distanceCodeCount;
		while (lengthIndex < total) {
			// A repeat code that was already decoded stays in pendingSymbol, so if the input runs
			// out, only its extra bits are read on resume.
			if (pendingSymbol < 0) {
				int symbol = codeLengthTable.decode(reader);
				if (symbol < 0) {
					return false;
				}
				if (symbol < 16) {
					codeLengths[lengthIndex++] = (byte) symbol;
					continue;
				}
				pendingSymbol = symbol;
			}
			int extraBits = pendingSymbol == 16 ? 2 : pendingSymbol == 17 ? 3 : 7;
			int bits = reader.peekBits(extraBits);
			if (bits < 0) {
				return false;
			}
			reader.skipBits(extraBits);
			// Code 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
			// writes 11 to 138 zeros; code 18 with bits 127 gives 138 zeros.
			int repeat = bits + (pendingSymbol == 18 ? 11 : 3);
			byte value = 0;
			if (pendingSymbol == 16) {
				if (lengthIndex == 0) {
					throw new FormatException("repeat without a length");
				}
				value = codeLengths[lengthIndex - 1];
			}
			if (lengthIndex + repeat > total) {
				throw new FormatException("too many code lengths");
			}
			while (repeat-- > 0) {
				codeLengths[lengthIndex++] = value;
			}
			pendingSymbol = -1;
		}
		return true;
	}

	private void emit(byte[] out, int index, byte value) {
		out[index] = value;
		window[windowPosition] = value;
		windowPosition = (windowPosition + 1) & WINDOW_MASK;
		// The cap keeps the count from growing on long streams while still covering the whole
		// window.
		if (totalOutput < WINDOW_SIZE) {
			totalOutput++;
		}
	}
}
