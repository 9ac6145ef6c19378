package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene of a canvas: a box at offsetX, offsetY that holds sprites in z order and draws them
 * over its background, straight onto the desktop or through a buffer of its own.
 */
public abstract class Scene extends Element {
	public SceneCanvas canvas;
	public Graphics graphics;
	public boolean shown = true;
	public boolean buffered;
	public boolean fixed;
	public boolean autoScroll;
	public int type;
	public int offsetX, offsetY, width, height;
	/** Weight of the off-axis distance when the focus moves by keys. */
	public int xyRatio = 2;
	public int transparentColor;
	/**
	 * -1 means no background fill.
	 */
	public int bkgColor = -1;
	public AnimatedImage bkgImage;
	public FrameList items = new FrameList(16, "Scene.items");
	public WidgetListener eventHandler;
	private Image buffer;

	public Element findChild(String childName) {
		return items.find(childName);
	}

	/**
	 * Adds a sprite under the name, above the sprites of lower or equal z.
	 */
	public void add(String childName, Frame sprite) {
		sprite.name.set(childName);
		sprite.parent = this;
		items.add(sprite);
		update();
	}

	/**
	 * Puts the sprites back in z order, keeping the order of equal ones.
	 */
	public void update() {
		// Insertion sort that moves a sprite only past strictly greater z, so equal z keeps
		// insertion order.
		for (int i = 1; i < items.size; i++) {
			Frame sprite = (Frame) items.get(i);
			int at = i;
			while (at > 0 && ((Frame) items.get(at - 1)).z > sprite.z) {
				at--;
			}
			if (at != i) {
				items.remove(i);
				items.insert(sprite, at);
			}
		}
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public void draw(float time) {
		drawTo(graphics, offsetX, offsetY, time);
	}

	public void createBuffer() {
		// Image.createImage rejects a zero width or height, hence at least 1.
		buffer = Image.createImage(Math.max(width, 1), Math.max(height, 1));
	}

	/**
	 * Draws the sprites into the scene's buffer, over the transparent colour when clear is set.
	 */
	public void updateBuffer(boolean clear) {
		if (buffer == null) {
			createBuffer();
		}
		Graphics g = buffer.getGraphics();
		if (clear) {
			g.setColor(transparentColor);
			g.fillRect(0, 0, width, height);
		}
		// The buffer is drawn at 0,0 with time 0; drawBuffer places it at the offset.
		drawTo(g, 0, 0, 0);
	}

	public void drawBuffer() {
		graphics.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	public void unload() {
		items.clear();
		buffer = null;
	}

	private void drawTo(Graphics g, int left, int top, float time) {
		// The clip is saved and restored so the scene's clip does not narrow later drawing.
		int clipLeft = g.getClipX(), clipTop = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(left, top, width, height);
		if (bkgColor != -1) {
			g.setColor(bkgColor);
			g.fillRect(left, top, width, height);
		}
		if (bkgImage != null && bkgImage.currentImage != null) {
			bkgImage.currentImage.draw(g, left, top, width, height);
		}
		for (int i = 0; i < items.size; i++) {
			Frame sprite = (Frame) items.get(i);
			if (sprite.visible) {
				int x = left + sprite.x;
				int y = top + sprite.y;
				// An owner's handle returning true means it drew the sprite itself.
				if (sprite.owner == null || !sprite.owner.handle(sprite, g, false, x, y, time, false)) {
					sprite.draw(g, false, x, y, time, false);
				}
			}
		}
		// The focus goes over the sprites, still inside the scene's clip.
		drawFocus(g, left, top, time);
		g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	protected void drawFocus(Graphics g, int left, int top, float time) {
	}
}
