package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.dorrenix.minifc.miniawt.Application;

/**
 * A template or settings document: lines of "key = value" (values in SettingsTable form, such as
 * "type:Sprite, x:10"), read from the resources, with '#' comment lines. Entries whose
 * attributes change are kept in the record store named after the file, and laid over the file
 * each time a file of that name is read, whatever its folder.
 */
public final class PropertiesFile {
	/**
	 * Values keyed by String; keys lists each key once in first-read order, which save follows;
	 * persistentKeys marks changed ones.
	 */
	private Hashtable entries = new Hashtable();
	private FrameList keys = new FrameList(64, "PropertiesFile.keys");
	private Hashtable persistentKeys = new Hashtable();
	private String base = "";
	private String name = "";

	/**
	 * Makes the document that of the file, holding its entries and the kept ones.
	 */
	public final void load(String base, String file) {
		// Clearing first drops entries from an earlier file; loadProperties keeps them.
		release();
		reloadTemplate(base, file);
		read(base, file, null, true);
	}

	/**
	 * Reads the entries of a template, listing its keys in newKeys; the first template read names
	 * the document.
	 */
	public final void readKeys(String base, String file, FrameList newKeys) {
		// Only the first template names the document, so save writes the store of that one.
		if (name.length() == 0) {
			reloadTemplate(base, file);
		}
		read(base, file, newKeys, true);
	}

	/**
	 * Reads the file over the document's entries and makes the document that of the file.
	 */
	public final void loadProperties(String base, String file) {
		reloadTemplate(base, file);
		read(base, file, null, true);
	}

	/**
	 * Adds the entries of the file that the document does not hold yet.
	 */
	public final void mergeProperties(String base, String file) {
		read(base, file, null, false);
	}

	/**
	 * Skips '#' lines and lines without '='. The key ends at the first '=', so a value may contain
	 * more. With overwrite false, existing keys are kept.
	 */
	private void read(String base, String file, FrameList newKeys, boolean overwrite) {
		TextBuffer text = Application.readResource(base, file);
		if (text == null) {
			Application.println("Template not found: " + base + file);
			return;
		}
		String[] lines = StringUtil.split(text.toString(), '\n');
		text.recycle();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int at = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || at == -1) {
				continue;
			}
			String key = line.substring(0, at).trim();
			if (overwrite || entries.get(key) == null) {
				TextBuffer keyBuffer = put(key, line.substring(at + 1).trim());
				// newKeys gets only the keys this call actually wrote.
				if (newKeys != null) {
					newKeys.add(keyBuffer);
				}
			}
		}
		// The store is named by the file name alone, so files of that name in any folder share it.
		loadSaved(file);
	}

	private TextBuffer put(String key, String value) {
		// A key is listed only on its first put, keeping keys free of duplicates.
		if (entries.get(key) == null) {
			keys.add(TextBuffer.of(key));
		}
		entries.put(key, TextBuffer.of(value));
		// Returns the listed buffer itself, not a copy; a new key is last, so the search starts at
		// the end.
		for (int i = keys.size - 1; i >= 0; i--) {
			if (((TextBuffer) keys.get(i)).contentEquals(key)) {
				return (TextBuffer) keys.get(i);
			}
		}
		return null;
	}

	/**
	 * The value of the key (a String or a TextBuffer), or null.
	 */
	public final TextBuffer get(Object key) {
		// toString lets a TextBuffer look up a String key.
		return (TextBuffer) entries.get(key.toString());
	}

	public final void setValue(String key, String value) {
		put(key, value);
	}

	/**
	 * Sets one attribute of an entry and keeps the entry.
	 */
	public final void setAttribute(String key, String attribute, String value) {
		TextBuffer entry = get(key);
		if (entry == null) {
			return;
		}
		SettingsTable table = new SettingsTable();
		table.load(entry);
		table.put(attribute, value);
		TextBuffer changed = table.serialize();
		put(key, changed.toString());
		changed.recycle();
		table.clear();
		// Marks the key for save(true) under the document's name.
		persistentKeys.put(key, key);
	}

	public final int getInt(String key, String attribute, int defaultValue) {
		TextBuffer entry = get(key);
		if (entry == null) {
			return defaultValue;
		}
		SettingsTable table = new SettingsTable();
		table.load(entry);
		int value = table.getInt(attribute, defaultValue);
		table.clear();
		return value;
	}

	public final boolean getBoolean(String key, String attribute) {
		// Any nonzero value is true; a missing entry or attribute is false.
		return getInt(key, attribute, 0) != 0;
	}

	public final String getPath() {
		return base + name;
	}

	/**
	 * Makes this the document of the given template again: it saves under that name.
	 */
	public final void reloadTemplate(String base, String file) {
		this.base = base;
		this.name = file;
	}

	/**
	 * Keeps the changed entries (all entries when changedOnly is false) in the record store.
	 */
	public final void save(boolean changedOnly) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < keys.size; i++) {
			String key = keys.get(i).toString();
			if (!changedOnly || persistentKeys.get(key) != null) {
				// Written as key=value without blanks, which loadSaved reads back without
				// trimming.
				out.append(key).append('=').append(get(key)).append('\n');
			}
		}
		try {
			writeStore(name, out.toString());
		} catch (Exception e) {
			Application.println("Settings not saved: " + name + " " + e);
		}
	}

	/**
	 * Replaces what the record store keeps with the text.
	 */
	static void writeStore(String storeName, String text) throws Exception {
		try {
			// Deleting first leaves the new text as the store's only record, the one readStore
			// reads.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
			// nothing was kept yet
		}
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		byte[] data = text.getBytes("UTF-8");
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	/**
	 * The text the record store keeps, or null where it keeps nothing.
	 */
	static String readStore(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			String text = new String(store.getRecord(1), "UTF-8");
			store.closeRecordStore();
			return text;
		} catch (Exception e) {
			// Any failure, including a missing store, gives null.
			return null;
		}
	}

	private void loadSaved(String file) {
		String saved = readStore(file);
		if (saved == null) {
			return;
		}
		String[] lines = StringUtil.split(saved, '\n');
		for (int i = 0; i < lines.length; i++) {
			int at = lines[i].indexOf('=');
			String key = at == -1 ? "" : lines[i].substring(0, at);
			// Only keys the file still defines are restored; kept keys it dropped are ignored.
			if (entries.get(key) != null) {
				put(key, lines[i].substring(at + 1));
				persistentKeys.put(key, key);
			}
		}
	}

	public final void release() {
		entries.clear();
		keys.removeAll();
		persistentKeys.clear();
	}
}
