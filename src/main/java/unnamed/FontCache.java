/*
 * Maps a template text size and style to a host proportional Font and memoizes it in a static
 * table. Sizes up to 12 become small, up to 16 medium and anything larger large.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The host's fonts, by template text size and style.
 */
public final class FontCache {
	private static Hashtable fonts = new Hashtable();

	public static Font get(int textSize, int style) {
		int size = textSize <= 12 ? Font.SIZE_SMALL : (textSize <= 16 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		// The key packs the host size above the style bits, so every size and style pair gets its
		// own entry.
		Integer key = new Integer(size << 8 | style);
		Font font = (Font) fonts.get(key);
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
			fonts.put(key, font);
		}
		return font;
	}
}
