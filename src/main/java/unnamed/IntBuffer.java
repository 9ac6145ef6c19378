/*
 * A growable int store whose values live at data[offset + index], with the backing array, offset
 * and capacity set through the Buffer setters when Application._allocBlock is called. The static
 * helpers draw a TextBuffer on a Graphics: drawString wraps a String in a pooled TextBuffer and
 * hands it to drawWrapped, which splits lines by font width and newlines and aligns each line.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class IntBuffer implements Buffer {

	private int[] data;
	/**
	 * Number of values added since creation or the last reset; add writes at this index.
	 */
	public int size;
	private int offset;
	private int capacity;
	
	private int growthPercent;
	private int initialCapacity;

	/**
	 * Creates a new <code>IntBuffer</code> instance.
	 */
	public IntBuffer(int initialCapacity, int growthPercent) {
		this.initialCapacity = initialCapacity;
		Application._allocBlock(this, initialCapacity, false);
		this.growthPercent = growthPercent;
	}

	public final void reset() {
		this.size = 0;
		// Storage is only reallocated when growth has changed the capacity from the initial one.
		if (this.capacity != this.initialCapacity)
			Application._allocBlock(this, this.initialCapacity, false);
	}

	/**
	 * No check against size or capacity; index is relative to offset.
	 */
	public final void setAt(int value, int index) {
		(data)[offset + index] = value;
	}

	public final int getAt(int index) {
		return (data)[offset + index];
	}

	public final void add(int value) {
		if (size >= capacity) {
			int newSize;
			// Growth example: capacity 10 and growthPercent 50 give 15; capacity 1 and 50 give 1 +
			// 0 = 1, so it is bumped to 2 and growth always makes progress.
			if ((newSize = capacity + ((capacity * growthPercent) / 100)) == capacity)
				newSize += 1;
			Application._allocBlock(this, newSize, true);
		}
		(data)[offset + size] = value;
		size += 1;
	}

	public final int getType() {
		return 2;
	}

	public final Object getData() {
		return this.data;
	}

	public final void setData(Object data) {
		this.data = (int[]) data;
	}

	public final int getOffset() {
		return this.offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getCapacity() {
		return this.capacity;
	}

	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public IntBuffer() {
	}

	public static void drawChars(Graphics g, int x, int y, TextBuffer text) {
		g.drawChars((char[]) text.getData(), text.getOffset(), text.length(), x,
				y, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawString(Graphics g, int x, int y, int width,
			int height, String str, int halign) {
		TextBuffer text = TextBuffer.of(str);

		drawWrapped(g, x, y, width, height, text, halign);

		// The buffer is recycled after drawing and must not be used by the caller afterwards.
		text.recycle();
	}

	/**
	 * Draws the text line by line, wrapping at whitespace where a line gets
	 * too wide, until the text or the given height runs out.
	 */
	public static void drawWrapped(Graphics g, int x, int y, int width,
			int height, TextBuffer text, int halign) {
		Font f;
		f = g.getFont();

		int lineceil = f.getHeight();

		int endY = y + height;

		int end = text.length();
		char[] chars = (char[]) text.getData();
		int textOffset = text.getOffset();

		int start = 0;
		for (int i = 0; i < end; i++) {

			// A newline always ends the current line, even if it still fits.
			boolean flag = (text.charAt(i) == '\n');

			int w = f.charsWidth(chars, start + textOffset,
					(i - start) + 1);

			// A line overflows once it reaches width - 1 pixels, leaving one pixel spare.
			boolean forceWordWrap = (w >= width - 1);

			if ((!forceWordWrap) && (i != end - 1) && (!flag)) {
				continue;
			}

			if (forceWordWrap && (!flag)) {
				int s = i;
				// step back to just after the last break character
				for (; i > start; i--) {
					char c = text.charAt(i);
					// Control characters, space and codes above 253 count as break points; i++
					// makes the line end just after the break.
					if ((c <= ' ') || (c > 253)) {
						i++;
						break;
					}
				}
				// No break point between start and the overflowing char, so the word is cut at
				// that char, which then begins the next line.
				if (i == start)
					i = s;
			}

			// On the last char the line must include it, so the exclusive end moves one past i.
			int newEndLine = (i == end - 1) ? (i + 1) : i;
			int sl = newEndLine - start;
			// Empty spans and spans starting at a consumed newline are not drawn but still use a
			// line of height.
			if ((sl != 0) && (chars[start + textOffset] != '\n')) {
				int dx = width - f.charsWidth(chars, start + textOffset, sl);
				int tx;
				
				if (halign == 1) { // Center
					// Example: width 100 and a 60-pixel line give dx 40, so the line starts at x +
					// 20.
					tx = x + (dx >> 1);
				} else if (halign == 2) { // Right
					tx = x + dx;
				} else { // Left
					tx = x;
				}
				
				g.drawChars(chars, start + textOffset, newEndLine - start, tx,
						y, Graphics.LEFT | Graphics.TOP);
			}
			start = i;
			if (flag) {
				// Skip past the newline so it is not drawn on the next line.
				start++;
			}
			y = y + lineceil;

			if (i == end - 1)
				return;

			// Stops once the next line's top reaches y + height; a partly visible line is not
			// drawn.
			if (y >= endY) {
				return;
			}
		}
	}
}
