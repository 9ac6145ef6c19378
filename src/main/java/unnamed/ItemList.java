package unnamed;

import com.dorrenix.minifc.miniawt.Decoration;
import com.dorrenix.minifc.miniawt.DisplaySurface;

public final class ItemList extends Widget {
	int packedPos;
	public Frame selected;
	public int gap = 0;
	public Decoration background;
	public ActionHandler listener;
	public int padding = 5;
	public int scrollOffset = 0;
	public boolean wrap = true;
	public Decoration focusColor;
	public Skin skin;
	int highlightColor = 0xffff00;

	public ItemList(int x, int y, int w, int h, int textMode, AnimatedImage fontSprite, int highlight, int px, int py, int lineGap) {
		type = 0;
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		this.textMode = textMode;
		image = fontSprite;
		selected = null;
		gap = lineGap;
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
		for (int i = children.count - 1; i >= 0; i--) {
			Frame s = (Frame) children.elementAt(i);
			if (s.shown && s.alpha != 0) {
				int sx = s.left;
				int sy = s.top;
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
		if (item.disabled) return;

		if (listener != null) {
			listener.selectionChanged(selected, item);
		}
		selected = item;

		if (immediate) {
			if (autoScroll) {
				scrollToSelected(true, 0.0f);
			}
			if (!((DisplaySurface) canvas).repaintPending) {
				SceneCanvas.requestRepaint();
			}
		}
	}
}
