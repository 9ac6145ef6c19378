/*
 * A list scene of Frame items with one selection. itemAt hit-tests visible items, setSelected
 * notifies the listener and may scroll and repaint, and scrollToSelected shifts offsetY to bring
 * the selection on screen. drawFocus outlines the selection unless the skin draws its focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Decoration;

public final class ItemList extends Scene {
	int packedPos;
	public Frame selected;
	public int navigationMode = 0;
	public Decoration background;
	public ActionHandler listener;
	public int padding = 5;
	public int scrollOffset = 0;
	public boolean wrap = true;
	public Decoration focusColor;
	public Skin skin;
	int highlightColor = 0xffff00;

	public ItemList(int x, int y, int w, int h, int bkgColor, AnimatedImage bkgImage, int highlight, int px, int py, int navigationMode) {
		type = 0;
		offsetX = x;
		offsetY = y;
		width = w;
		height = h;
		this.bkgColor = bkgColor;
		this.bkgImage = bkgImage;
		selected = null;
		this.navigationMode = navigationMode;
		wrap = true;
		padding = 5;
		scrollOffset = 0;
		background = null;
		skin = null;
		listener = null;
		focusColor = null;
		highlightColor = highlight;
		// both offsets biased by 10000, px in the high half
		packedPos = 10000 + px << 16 | 10000 + py;
		eventHandler = new WidgetListener(this);
	}

	public final void update() {
		super.update();
	}

	public final Frame getItem(String id) {
		return (Frame) findChild(id);
	}

	public final Frame itemAt(int px, int py) {
		Frame result = null;
		// Walks backwards so the last item wins; edges count as hits.
		for (int i = items.size - 1; i >= 0; i--) {
			Frame s = (Frame) items.get(i);
			if (s.visible && s.hitTest != 0) {
				int sx = s.x;
				int sy = s.y;
				int sw = sx + s.width;
				int sh = sy + s.height;
				if (px >= sx && px <= sw && py >= sy && py <= sh) {
					result = s;
					break;
				}
			}
		}
		return result;
	}

	public final void setSelected(Frame item, boolean immediate) {
		// Items with clickable set are never selected here; the listener sees the old and new item
		// before selected changes.
		if (item.clickable) return;

		if (listener != null) {
			listener.selectionChanged(selected, item);
		}
		selected = item;

		if (immediate) {
			if (autoScroll) {
				scrollToSelected(true, 0.0f);
			}
			if (!canvas.repaintPending) {
				SceneCanvas.refresh();
			}
		}
	}

	/**
	 * Moves the scene so that the selected sprite stands inside the canvas.
	 */
	public final void scrollToSelected(boolean immediate, float time) {
		int top = offsetY + selected.y;
		int bottom = top + selected.height + padding;
		// With padding 5, offsetY 0 and item y -20, top is -20, so scrollOffset is 25 and the
		// item's top lands at 5. An item whose bottom plus padding passes screenHeight moves up by
		// the overflow.
		if (top < padding) {
			scrollOffset = padding - top;
		} else if (bottom > canvas.screenHeight) {
			scrollOffset = canvas.screenHeight - bottom;
		} else {
			scrollOffset = 0;
		}
		offsetY += scrollOffset;
	}

	/**
	 * The skin draws the focus of the selected sprite; without one, a frame in the highlight
	 * colour marks it.
	 */
	protected final void drawFocus(Graphics g, int left, int top, float time) {
		if (selected == null || !selected.visible || skin != null && skin.drawFocus(this, selected, time)) {
			return;
		}
		g.setColor(highlightColor);
		// drawRect spans width+1 pixels, so this outline sits one pixel outside the item on every
		// side.
		g.drawRect(left + selected.x - 1, top + selected.y - 1, selected.width + 1, selected.height + 1);
	}
}
