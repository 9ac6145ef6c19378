/*
 * Builds a lookup table for a canonical prefix code from a list of code lengths, then decodes
 * symbols from a BitReader with it. A 9-bit peek indexes the first 512 entries. A non-negative
 * entry packs symbol<<4 | length. A negative one packs the start of a sub-table for longer codes
 * and the bit count to peek next. Two shared tables, for deflate's fixed literal and distance
 * codes, are built when the class loads.
 */
package unnamed;

public final class HuffmanTable {
	private static final String NIBBLE_REVERSE = "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017";
	private short[] codes;
	public static HuffmanTable fixedLiteral;
	public static HuffmanTable fixedDistance;

	public HuffmanTable(byte[] codeLengths) throws FormatException {
		build(codeLengths);
	}

	/**
	 * Swaps the order of the four nibbles of a 16-bit code and maps each through NIBBLE_REVERSE,
	 * giving the slot the table stores that code in.
	 */
	private static short mapCode(int code) {
		return (short) (
				NIBBLE_REVERSE.charAt(code & 0x0f) << 12 |
				NIBBLE_REVERSE.charAt((code >> 4) & 0x0f) << 8 |
				NIBBLE_REVERSE.charAt((code >> 8) & 0x0f) << 4 |
				NIBBLE_REVERSE.charAt((code >> 12))
		);
	}

	// Builds a 512-entry primary table; codes longer than 9 bits go to sub-tables appended after it
	private void build(byte[] symbolLengths) throws FormatException {
		int[] lengthCounts = new int[16];
		int[] nextCode = new int[16];

		int n = 0;
		while (true) {
			if (n >= symbolLengths.length) break;

			byte len;
			if ((len = symbolLengths[n]) > 0) {
				lengthCounts[len]++;
			}
			n++;
		}

		int code = 0;
		int tableSize = 512;
		for (int bits = 1; bits <= 15; bits++) {
			nextCode[bits] = code;
			code += lengthCounts[bits] << (16 - bits);
			if (bits >= 10) {
				int l1 = 0x1ff80 & code;
				int l2 = 0x1ff80 & nextCode[bits];
				tableSize += (l1 - l2) >> (16 - bits);
			}
		}

		// The lengths must fill the code space exactly; any other total is rejected. For example,
		// 32 symbols of length 5 add 32<<11 = 65536.
		if (code != 65536) {
			throw new FormatException("");
		}

		codes = new short[tableSize];
		int idx = 512;
		for (int bits = 15; bits >= 10; bits--) {
			int limit = 0x1ff80 & code;
			code -= lengthCounts[bits] << (16 - bits);
			int start = 0x1ff80 & code;
			for (int i = start; i < limit; i += 1 << 7) {
				int slot = mapCode(i);
				codes[slot] = (short) ((-idx << 4) | bits);
				idx += 1 << (bits - 9);
			}
		}

		for (int sym = 0; sym < symbolLengths.length; sym++) {
			byte len;
			if ((len = symbolLengths[sym]) == 0) continue;

			int nc;
			int slot = mapCode(nc = nextCode[len]);
			// A short code fills every primary slot that shares its low bits, stepping by 1<<len
			// up to 512.
			if (len <= 9) {
				do {
					codes[slot] = (short) ((sym << 4) | len);
					slot += 1 << len;
				} while (slot < 512);
			} else {
				int low = slot & 0x1ff;
				short prev = codes[low];
				int prevLim = 1 << (prev & 0xf);
				int base = -(prev >> 4);
				do {
					int high = slot >> 9;
					codes[base | high] = (short) ((sym << 4) | len);
					slot += 1 << len;
				} while (slot < prevLim);
			}
			nextCode[len] = nc + (1 << (16 - len));
		}
	}

	public final int decode(BitReader reader) {
		int value;
		if ((value = reader.peekBits(9)) >= 0) {
			short entry;
			if ((entry = codes[value]) >= 0) {
				reader.skipBits(entry & 0xf);
				return entry >> 4;
			}
			int base = -(entry >> 4);
			// A negative peek means fewer bits remain than the sub-table needs. The code is then
			// matched against the bits left, and -1 comes back if its length exceeds them.
			int extra = reader.peekBits(entry & 0xf);
			if (extra >= 0) {
				entry = codes[base | (extra >> 9)];
				reader.skipBits(entry & 0xf);
				return entry >> 4;
			}
			int remaining = reader.availableBits();
			int full = reader.peekBits(remaining);
			if (((entry = codes[base | (full >> 9)]) & 0xf) <= remaining) {
				reader.skipBits(entry & 0xf);
				return entry >> 4;
			}
			return -1;
		}

		int remaining = reader.availableBits();
		int full = reader.peekBits(remaining);
		short entry;
		if ((entry = codes[full]) >= 0 && (entry & 0xf) <= remaining) {
			reader.skipBits(entry & 0xf);
			return entry >> 4;
		}
		return -1;
	}

	static {
		try {
			byte[] lenLit = new byte[288];
			int i = 0;
			while (i < 0x90) { lenLit[i++] = 8; }
			while (i < 0x100) { lenLit[i++] = 9; }
			while (i < 0x118) { lenLit[i++] = 7; }
			while (i < 0x120) { lenLit[i++] = 8; }
			fixedLiteral = new HuffmanTable(lenLit);

			byte[] lenDist = new byte[32];
			int j = 0;
			while (j < 32) { lenDist[j++] = 5; }
			fixedDistance = new HuffmanTable(lenDist);
		} catch (FormatException e) {
			e.printStackTrace();
		}
	}
}
