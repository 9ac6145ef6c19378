/*
 * A table of text settings parsed from a string such as k:v,k2:v2, with quotes grouping text.
 * Values are read back as text, booleans or numbers, and serialize writes the table out again.
 * Keys and values are pooled TextBuffers owned by the table and recycled on replace and clear. The
 * lookup key and token buffers are static and shared by every instance.
 */
package unnamed;

import java.util.Enumeration;

public final class SettingsTable extends ObjectHashtable {
	private char pairSeparator;
	private char valueSeparator;
	private static TextBuffer lookupKey = TextBuffer.obtain();
	private static TextBuffer[] tokens = new TextBuffer[128];

	public SettingsTable() {
		super(128);
	}

	public SettingsTable(TextBuffer raw, char pairSep, char valSep) {
		super(128);
		parse(raw, pairSep, valSep);
	}

	public final void load(TextBuffer raw) {
		parse(raw, ',', ':');
	}

	private void parse(TextBuffer text, char pairSep, char valSep) {
		pairSeparator = pairSep;
		valueSeparator = valSep;
		// Text without any value separator adds nothing.
		if (text.indexOf(valueSeparator) == -1) return;

		int count = StringUtil.tokenize(text, pairSeparator, valueSeparator, '"', tokens);
		for (int i = 0; i < count; i++) {
			TextBuffer key = TextBuffer.obtain();
			TextBuffer value = TextBuffer.obtain();
			StringUtil.splitPair(tokens[i], valueSeparator, key, value);
			putEntry(key, value);
			tokens[i].recycle();
		}
	}

	public final void clear() {
		for (Enumeration keys = keys(); keys.hasMoreElements();) {
			TextBuffer key = (TextBuffer) keys.nextElement();
			TextBuffer val = (TextBuffer) get(key);
			key.recycle();
			val.recycle();
		}
		lookupKey.clear();
		super.clear();
	}

	public final TextBuffer serialize() {
		// With ',' and ':', entries a→1 and b→2 give a:1,b:2, in the table's enumeration order.
		TextBuffer tb = TextBuffer.obtain();
		boolean first = true;
		for (Enumeration keys = keys(); keys.hasMoreElements();) {
			TextBuffer key = (TextBuffer) keys.nextElement();
			TextBuffer val = (TextBuffer) get(key);
			if (!first) {
				tb.append(pairSeparator);
			}
			tb.append(key);
			tb.append(valueSeparator);
			tb.append(val);
			first = false;
		}
		return tb;
	}

	public final void put(String key, String val) {
		putEntry(TextBuffer.of(key), TextBuffer.of(val));
	}

	private void putEntry(TextBuffer key, TextBuffer val) {
		// On a repeated key, the old value and the incoming key object are recycled.
		if (containsKey(key)) {
			TextBuffer old = (TextBuffer) get(key);
			put(key, val);
			old.recycle();
			key.recycle();
		} else {
			put(key, val);
		}
	}

	public final TextBuffer getText(String key) {
		lookupKey.set(key);
		TextBuffer val;
		if ((val = (TextBuffer) get(lookupKey)) != null) {
			// Trims the stored value in place, dropping spaces, tabs and quotes.
			trimValue(val, true);
		}
		return val;
	}

	public final boolean getBoolean(String key, boolean def) {
		lookupKey.set(key);
		TextBuffer val;
		// Empty text gives the default, and TRUE and FALSE match exactly. Anything else is trimmed
		// of spaces, tabs and parentheses and read as a number, with nonzero meaning true; for
		// example (1) is true.
		if ((val = (TextBuffer) get(lookupKey)) == null || val.contentEquals("")) {
			return def;
		}
		if (val.contentEquals("TRUE")) return true;
		if (val.contentEquals("FALSE")) return false;
		trimValue(val, false);
		return val.intValue() == 0 ? false : true;
	}

	public final int getInt(String key, int def) {
		lookupKey.set(key);
		TextBuffer val;
		if ((val = (TextBuffer) get(lookupKey)) == null) {
			return def;
		}
		trimValue(val, false);
		return val.intValue();
	}

	public final int getUInt(String key, int def) {
		lookupKey.set(key);
		TextBuffer val;
		if ((val = (TextBuffer) get(lookupKey)) == null) {
			return def;
		}
		trimValue(val, false);
		return val.unsignedIntValue();
	}

	private static void trimValue(TextBuffer val, boolean quoted) {
		val.trim(quoted ? " \t\"" : " \t()");
	}
}
