/*
 * Holds text in a char array that grows on demand, with length marking how many chars are valid.
 * Buffers come from a shared ObjectPool through obtain, which clears the idle flag and resets
 * length. recycle only sets idle again, and that flag is what isIdle reports to the pool. Most
 * mutators return this so calls chain, while substring and the of factories obtain fresh buffers.
 * equals and hashCode look only at the first length chars, so two buffers with the same text act
 * as one Hashtable key.
 */
package unnamed;

/**
 * A pooled, growable char buffer: obtain one, fill it, recycle it when done. Equal contents give
 * equal buffers, so buffers serve as Hashtable keys.
 */
public final class TextBuffer implements Poolable {
	private static ObjectPool pool = new ObjectPool(TextBuffer.class, 64);
	/** Flags set by the game for all buffers. */
	public static int flags;

	private char[] data = new char[16];
	private int length;
	private boolean idle;

	public TextBuffer() {
	}

	public static TextBuffer obtain() {
		TextBuffer tb = (TextBuffer) pool.acquire();
		tb.idle = false;
		tb.length = 0;
		return tb;
	}

	public static TextBuffer of(String s) {
		return obtain().set(s);
	}

	/**
	 * A new buffer holding a copy of the given one, or null for null.
	 */
	public static TextBuffer of(TextBuffer tb) {
		return tb == null ? null : obtain().append(tb);
	}

	public static void setFlags(int value) {
		flags = value;
	}

	public final void recycle() {
		idle = true;
	}

	public final boolean isIdle() {
		return idle;
	}

	public final void onReleased() {
		length = 0;
	}

	public final TextBuffer clear() {
		length = 0;
		return this;
	}

	public final TextBuffer set(String s) {
		length = 0;
		return append(s);
	}

	public final TextBuffer set(int value) {
		length = 0;
		return append(String.valueOf(value));
	}

	private void ensure(int capacity) {
		if (capacity > data.length) {
			// Grows at least to double the size, so repeated single-char appends rarely copy: a
			// full 16-char buffer taking one more char gets a 32-char array. Only the first length
			// chars are copied over.
			char[] grown = new char[Math.max(capacity, data.length * 2)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
		}
	}

	public final TextBuffer append(char c) {
		ensure(length + 1);
		data[length++] = c;
		return this;
	}

	public final TextBuffer append(String s) {
		if (s != null) {
			ensure(length + s.length());
			s.getChars(0, s.length(), data, length);
			length += s.length();
		}
		return this;
	}

	public final TextBuffer append(TextBuffer tb) {
		if (tb != null) {
			ensure(length + tb.length);
			System.arraycopy(tb.data, 0, data, length, tb.length);
			length += tb.length;
		}
		return this;
	}

	public final int length() {
		return length;
	}

	public final char charAt(int index) {
		return data[index];
	}

	/**
	 * This is the live backing array, not a copy. Only its first length() chars belong to the
	 * text, which always starts at offset 0.
	 */
	public final Object getData() {
		return data;
	}

	public final int getOffset() {
		return 0;
	}

	public final int indexOf(char c) {
		for (int i = 0; i < length; i++) {
			if (data[i] == c) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(String s) {
		return toString().indexOf(s);
	}

	/**
	 * A new buffer with the chars from start up to end.
	 */
	public final TextBuffer substring(int start, int end) {
		TextBuffer tb = obtain();
		tb.ensure(end - start);
		System.arraycopy(data, start, tb.data, 0, end - start);
		tb.length = end - start;
		return tb;
	}

	public final TextBuffer substring(int start) {
		return substring(start, length);
	}

	/**
	 * Removes the given chars from both ends.
	 */
	public final TextBuffer trim(String chars) {
		int start = 0;
		while (start < length && chars.indexOf(data[start]) != -1) {
			start++;
		}
		int end = length;
		while (end > start && chars.indexOf(data[end - 1]) != -1) {
			end--;
		}
		// Shifts the kept chars down to index 0 in place, so trimming never allocates: trimming "
		// ab " with " " leaves "ab" with length 2.
		System.arraycopy(data, start, data, 0, end - start);
		length = end - start;
		return this;
	}

	public final boolean contentEquals(String s) {
		if (s.length() != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (data[i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public final boolean equalsIgnoreCase(String s) {
		return toString().toUpperCase().equals(s.toUpperCase());
	}

	public final int compareTo(String s) {
		return toString().compareTo(s);
	}

	/**
	 * The number the text starts with: decimal, or hexadecimal after 0x or #; 0 for none.
	 */
	public final int intValue() {
		return (int) longValue();
	}

	public final int unsignedIntValue() {
		return (int) longValue();
	}

	/**
	 * Reads an optional sign, then a 0x, 0X or # prefix for hexadecimal, then digits until the
	 * first char that is not a digit in that radix. "-0x1F" gives -31, "12ab" gives 12, and text
	 * with no digits gives 0. intValue keeps only the low 32 bits, so "0xFFFFFFFF" turns into -1.
	 */
	private long longValue() {
		int i = 0;
		boolean negative = false;
		if (i < length && (data[i] == '-' || data[i] == '+')) {
			negative = data[i++] == '-';
		}
		int radix = 10;
		if (i + 1 < length && data[i] == '0' && (data[i + 1] == 'x' || data[i + 1] == 'X')) {
			radix = 16;
			i += 2;
		} else if (i < length && data[i] == '#') {
			radix = 16;
			i++;
		}
		long value = 0;
		for (; i < length; i++) {
			int digit = Character.digit(data[i], radix);
			if (digit < 0) {
				break;
			}
			value = value * radix + digit;
		}
		return negative ? -value : value;
	}

	public final boolean equals(Object other) {
		if (!(other instanceof TextBuffer)) {
			return false;
		}
		TextBuffer tb = (TextBuffer) other;
		if (tb.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (data[i] != tb.data[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same formula as String.hashCode, so a buffer and a String of equal text hash alike,
	 * though equals still matches only other buffers. Changing a buffer's text while it is a
	 * Hashtable key changes this value, and the table would then not find it.
	 */
	public final int hashCode() {
		int hash = 0;
		for (int i = 0; i < length; i++) {
			hash = 31 * hash + data[i];
		}
		return hash;
	}

	public final String toString() {
		return new String(data, 0, length);
	}
}
