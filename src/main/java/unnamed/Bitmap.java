package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One decoded frame: ARGB pixels starting at offset, and its display time in seconds. */
public class Bitmap {
	public int[] pixels;
	public int offset;
	public int width;
	public int height;
	public boolean hasAlpha;
	public boolean processed;
	public float frameDelay;

	public Bitmap(int width, int height, boolean alpha) {
		init(width, height, alpha);
	}

	public void init(int width, int height, boolean alpha) {
		int size = width * height;
		// The array is reused when large enough, so pixels.length may exceed width * height.
		if (pixels == null || pixels.length < size) {
			pixels = new int[size];
		}
		offset = 0;
		this.width = width;
		this.height = height;
		hasAlpha = alpha;
	}

	public void draw(Graphics g, int x, int y) {
		if (pixels != null) {
			drawClipped(g, pixels, offset, width, x, y, width, height, hasAlpha);
		}
	}

	/**
	 * Draws only the part inside the clip, since a host may not clip drawRGB itself; pixels with
	 * alpha go through an image, which a host blends even where its drawRGB overwrites.
	 */
	public static void drawClipped(Graphics g, int[] data, int start, int scanLength, int x, int y, int w, int h,
			boolean alpha) {
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		// Index of the first visible pixel: scan length 100, clip starting 3 rows and 5 columns
		// in, gives start + 305. It is used only after the empty test below.
		int first = start + (top - y) * scanLength + left - x;
		if (right <= left || bottom <= top) {
			return;
		}
		if (!alpha) {
			g.drawRGB(data, first, scanLength, left, top, right - left, bottom - top, false);
			return;
		}
		// The visible rows are packed into a new array because createRGBImage takes no scan
		// length.
		int[] region = new int[(right - left) * (bottom - top)];
		for (int row = 0; row < bottom - top; row++) {
			System.arraycopy(data, first + row * scanLength, region, row * (right - left), right - left);
		}
		g.drawImage(Image.createRGBImage(region, right - left, bottom - top, true), left, top,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the bitmap stretched to w by h, taking the nearest pixel.
	 */
	public void draw(Graphics g, int x, int y, int w, int h) {
		if (w == width && h == height) {
			draw(g, x, y);
		} else if (w > 0 && h > 0 && pixels != null) {
			Bitmap scaled = scaledTo(w, h);
			// A new scaled copy is built on every call; its pixels start at 0.
			drawClipped(g, scaled.pixels, 0, w, x, y, w, h, hasAlpha);
		}
	}

	public Bitmap scaledTo(int w, int h) {
		Bitmap scaled = new Bitmap(w, h, hasAlpha);
		for (int row = 0; row < h; row++) {
			// Nearest source row: height 10 to h 5 reads rows 0, 2, 4, 6 and 8. Columns are picked
			// the same way.
			int from = offset + row * height / h * width;
			for (int column = 0; column < w; column++) {
				scaled.pixels[row * w + column] = pixels[from + column * width / w];
			}
		}
		return scaled;
	}

	public void dispose() {
		pixels = null;
	}
}
