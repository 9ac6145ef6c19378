package unnamed;

import java.util.Vector;

public final class StringUtil {
	/**
	 * Splits text at pairSep or line ends that stand outside quotes into the tokens array; empty
	 * tokens are left out. Gives the number of tokens.
	 */
	public static int tokenize(TextBuffer text, char pairSep, char valSep, char quote, TextBuffer[] tokens) {
		int count = 0;
		boolean quoted = false;
		TextBuffer token = TextBuffer.obtain();
		// Running to n makes the end act as a line end, so the last token is stored.
		for (int i = 0, n = text.length(); i <= n; i++) {
			char c = i < n ? text.charAt(i) : '\n';
			// Quote chars are kept in the token; the quoted state resets at each separator.
			if (c == quote) {
				quoted = !quoted;
			}
			if (!quoted && (c == pairSep || c == '\n' || c == '\r') || i == n) {
				// Tokens past the array's end are dropped; each stored token is trimmed in place.
				if (token.trim(" \t").length() > 0 && count < tokens.length) {
					// Stored buffers are the caller's to recycle.
					tokens[count++] = token;
					token = TextBuffer.obtain();
				} else {
					token.clear();
				}
				quoted = false;
			} else {
				token.append(c);
			}
		}
		token.recycle();
		return count;
	}

	/**
	 * Puts what stands before the first separator into key and what follows into value, both
	 * without surrounding blanks.
	 */
	public static void splitPair(TextBuffer token, char separator, TextBuffer key, TextBuffer value) {
		int at = token.indexOf(separator);
		if (at == -1) {
			// With no separator, value keeps its earlier text, only trimmed.
			key.set(token.toString());
		} else {
			key.set(token.toString().substring(0, at));
			value.set(token.toString().substring(at + 1));
		}
		key.trim(" \t");
		value.trim(" \t");
	}

	/**
	 * The parts of s between separators, without surrounding blanks.
	 */
	public static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int at; (at = s.indexOf(separator, start)) != -1; start = at + 1) {
			parts.addElement(s.substring(start, at).trim());
		}
		// The part after the last separator is always added, so "a,b," gives three parts.
		parts.addElement(s.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * s without the given chars at either end.
	 */
	public static String strip(String s, String chars) {
		int start = 0;
		int end = s.length();
		while (start < end && chars.indexOf(s.charAt(start)) != -1) {
			start++;
		}
		while (end > start && chars.indexOf(s.charAt(end - 1)) != -1) {
			end--;
		}
		return s.substring(start, end);
	}

	/**
	 * The key a file name is cached under.
	 */
	public static String toKey(String fileName) {
		return fileName.trim().toLowerCase();
	}

	/**
	 * The folder and the file joined by one slash.
	 */
	public static String joinPath(String path, String fileName) {
		String joined = path.endsWith("/") || path.length() == 0 ? path + fileName : path + "/" + fileName;
		int at;
		// Doubled slashes anywhere collapse, e.g. "a/" and "/b" give "a/b".
		while ((at = joined.indexOf("//")) != -1) {
			joined = joined.substring(0, at) + joined.substring(at + 1);
		}
		return joined;
	}
}
