/*
 * Draws text with a bitmap font whose glyphs sit in equal cells of one Bitmap, one cell per
 * character code from startCode on. The constructor and scale both call measure, which derives the
 * cell size and an advance width for each glyph from the pixels. stringWidth and drawText walk the
 * text through glyphOf, which maps a character to a cell index or -1; characters outside the grid
 * draw nothing and advance by half a cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: a grid of glyph cells in one image, starting at startCode, in rows from left to
 * right. caseConversion 1 draws letters upper case, 2 lower case.
 */
public final class Font2 {
	private Bitmap image;
	private int columns, rows, caseConversion, startCode, transparency;
	private boolean monospace;
	private int cellWidth, cellHeight;
	private int[] glyphWidths;

	public Font2(Bitmap image, int columns, int rows, int caseConversion, int startCode, int transparency,
			boolean monospace) {
		this.image = image;
		this.columns = columns;
		this.rows = rows;
		this.caseConversion = caseConversion;
		this.startCode = startCode;
		this.transparency = transparency;
		this.monospace = monospace;
		measure();
	}

	/**
	 * Cell size is the image size divided by the grid, so any leftover pixel columns or rows are
	 * ignored.
	 */
	private void measure() {
		cellWidth = image.width / columns;
		cellHeight = image.height / rows;
		glyphWidths = new int[columns * rows];
		for (int glyph = 0; glyph < glyphWidths.length; glyph++) {
			int left = (glyph % columns) * cellWidth;
			int top = (glyph / columns) * cellHeight;
			int width = monospace ? cellWidth : 0;
			// A proportional font scans every column, and width ends as the last inked column plus
			// 2. A pixel counts as ink when its alpha byte is nonzero and its RGB differs from
			// transparency. Example: ink in columns 0 to 4 of an 8 pixel cell gives a width of 6.
			for (int x = 0; x < cellWidth && !monospace; x++) {
				for (int y = 0; y < cellHeight; y++) {
					int pixel = image.pixels[image.offset + (top + y) * image.width + left + x];
					if ((pixel >>> 24) != 0 && (pixel & 0xffffff) != transparency) {
						width = x + 2;
						break;
					}
				}
			}
			// A cell with no ink, such as a space, gets half the cell width.
			glyphWidths[glyph] = width == 0 ? cellWidth >> 1 : width;
		}
	}

	private int glyphOf(char c) {
		if (caseConversion == 1) {
			c = Character.toUpperCase(c);
		} else if (caseConversion == 2) {
			c = Character.toLowerCase(c);
		}
		// The index is taken after case conversion, so with caseConversion 1 and startCode 32 the
		// letter a maps to the cell of A, index 33.
		int glyph = c - startCode;
		return glyph >= 0 && glyph < glyphWidths.length ? glyph : -1;
	}

	public int getHeight() {
		return cellHeight;
	}

	public int stringWidth(TextBuffer text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphOf(text.charAt(i));
			width += glyph < 0 ? cellWidth >> 1 : glyphWidths[glyph];
		}
		return width;
	}

	public void drawText(Graphics g, TextBuffer text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphOf(text.charAt(i));
			if (glyph < 0) {
				x += cellWidth >> 1;
				continue;
			}
			// The offset of the glyph's top-left pixel in the shared pixel array: its cell row
			// times the rows of pixels per cell, plus its cell column times the cell width.
			int from = image.offset + (glyph / columns) * cellHeight * image.width + (glyph % columns) * cellWidth;
			Bitmap.drawClipped(g, image.pixels, from, image.width, x, y, glyphWidths[glyph], cellHeight, true);
			x += glyphWidths[glyph];
		}
	}

	/**
	 * Scales the glyphs by a 16.16 factor.
	 */
	public void scale(int factor) {
		// The 16.16 factor is multiplied in long and shifted down; for example 0x18000 (1.5) turns
		// a width of 64 into 96. Glyph widths are then measured again on the new pixels.
		image = image.scaledTo((int) ((long) image.width * factor >> 16), (int) ((long) image.height * factor >> 16));
		measure();
	}

	public void dispose() {
		image = null;
		glyphWidths = null;
	}
}
