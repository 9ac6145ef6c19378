/*
 * Holds every setting of a drawable sprite and paints it onto an LCDUI Graphics. The constructor
 * sets only the box; the other fields are public and set directly by callers, and -1 in a fill,
 * border or shadow colour means that part is not drawn. draw paints the fill, texture, border and
 * text in that order, taking the bright set of values whenever state is nonzero. Text goes either
 * to a Font2 or to the host font from FontCache. copy duplicates a sprite, and normalize rescales
 * its textures to the Desktop scale.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Desktop;

/**
 * A sprite: a box of a scene with a fill colour, a border, a texture for the normal and the
 * bright state, and a text. GUI types: 1 button, 2 checkbox, 3 hyperlink, 4 tip link, 5 edit box.
 */
public class Frame extends Element {
	public int id;
	public Object tag;
	/** 0 normal, 1 bright. */
	public int state;
	public boolean visible = true;
	/** Acts on a tap but never takes the selection. */
	public boolean clickable;
	/**
	 * 1 by default; dialogs set it to 0 on sprites that only decorate.
	 */
	public int hitTest = 1;
	/** Nonzero keeps the sprite from acting on input. */
	public int suspended;
	public int x, y, width, height;
	public int z;
	public Scene parent;
	public Handler owner;

	public int guiType;
	public TextBuffer guiData;
	public boolean persistent;
	public int indexKey;
	public int indexOffset;

	public TextBuffer text;
	public int textSize = 16;
	public int textStyle;
	public int textOffsetX, textOffsetY;
	public int textPadding;
	public boolean textFormatted;
	public int textColor = 0xffffff, textColorBright = 0xffffff;
	/**
	 * -1 draws no shadow; any other value is the colour of a copy of the text offset by one pixel
	 * right and down.
	 */
	public int textShadow = -1;
	public int textAlignment;
	public Font2 font, brightFont;

	public int color = -1, colorBright = -1;
	public int borderColor = -1, borderColorBright = -1;
	public int frameBevel, frameBevelBright, frameBevelThickness = 1;

	public AnimatedImage image, savedImage, alphaImage;
	public int textureTransparency;
	public boolean textureTiling;
	public boolean keepTextureSize;
	public int textureOffsetX, textureOffsetY;
	/**
	 * Only a clip with a positive width and height is used by drawTexture; with the -1 defaults
	 * the texture is tiled, drawn at its own size or stretched.
	 */
	public int clipX = -1, clipY = -1, clipWidth = -1, clipHeight = -1;
	public int offsetX, offsetY;
	public int offset;
	public int animationMode;

	public Frame(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Copies every field except name and parent, so the copy starts with a fresh name buffer and
	 * no scene. Text and guiData go through TextBuffer.of, while images, fonts, owner and tag are
	 * the same references as in the source.
	 */
	public final Frame copy() {
		Frame f = new Frame(x, y, width, height);
		f.id = id; f.tag = tag; f.state = state; f.visible = visible;
		f.clickable = clickable; f.hitTest = hitTest; f.suspended = suspended;
		f.z = z; f.owner = owner; f.guiType = guiType; f.guiData = TextBuffer.of(guiData);
		f.persistent = persistent; f.indexKey = indexKey; f.indexOffset = indexOffset;
		f.text = TextBuffer.of(text); f.textSize = textSize; f.textStyle = textStyle;
		f.textOffsetX = textOffsetX; f.textOffsetY = textOffsetY; f.textPadding = textPadding;
		f.textFormatted = textFormatted; f.textColor = textColor; f.textColorBright = textColorBright;
		f.textShadow = textShadow; f.textAlignment = textAlignment; f.font = font; f.brightFont = brightFont;
		f.color = color; f.colorBright = colorBright; f.borderColor = borderColor;
		f.borderColorBright = borderColorBright; f.frameBevel = frameBevel;
		f.frameBevelBright = frameBevelBright; f.frameBevelThickness = frameBevelThickness;
		f.image = image; f.savedImage = savedImage; f.alphaImage = alphaImage;
		f.textureTransparency = textureTransparency; f.textureTiling = textureTiling;
		f.keepTextureSize = keepTextureSize; f.textureOffsetX = textureOffsetX;
		f.textureOffsetY = textureOffsetY; f.clipX = clipX; f.clipY = clipY; f.clipWidth = clipWidth;
		f.clipHeight = clipHeight; f.offsetX = offsetX; f.offsetY = offsetY; f.animationMode = animationMode;
		return f;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final TextBuffer getText() {
		// The buffer is created on first use, so a sprite that never gets text keeps null, and
		// draw skips it.
		if (text == null) {
			text = TextBuffer.obtain();
		}
		return text;
	}

	public final void setText(String value) {
		getText().set(value);
	}

	public final void setText(TextBuffer value) {
		// Clears first so the new value replaces the old text rather than extending it.
		getText().clear().append(value);
	}

	public final void setImages(AnimatedImage normal, AnimatedImage bright, AnimatedImage alpha) {
		setImages(normal, bright, alpha, -1, -1, -1, -1, false);
	}

	/**
	 * Sets the textures and the part of them that is drawn; fitSize takes a missing width or
	 * height from the texture (or its clip).
	 */
	public final void setImages(AnimatedImage normal, AnimatedImage bright, AnimatedImage alpha, int clipX,
			int clipY, int clipWidth, int clipHeight, boolean fitSize) {
		image = normal;
		savedImage = bright;
		alphaImage = alpha;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		// The normal texture decides the size, or the bright one when there is no normal texture.
		AnimatedImage sized = normal != null ? normal : bright;
		// Only a negative width or height triggers fitting, and both are then replaced. Example: a
		// 40 by 20 texture and a clip of 16 by 0 give width 16 and height 20.
		if (fitSize && sized != null && (width < 0 || height < 0)) {
			width = clipWidth > 0 ? clipWidth : sized.frameWidth;
			height = clipHeight > 0 ? clipHeight : sized.frameHeight;
		}
	}

	/**
	 * Scales the textures to the desktop's scale; all also scales textures already scaled.
	 */
	public final void normalize(boolean all) {
		AnimatedImage[] images = { image, savedImage };
		for (int i = 0; i < images.length; i++) {
			AnimatedImage img = images[i];
			// Without all, only textures still at their original width are resized, so a texture
			// already scaled is not scaled again.
			if (img != null && img.currentImage != null && (all || img.frameWidth == img.originalWidth)) {
				img.resize(Desktop.scale(img.originalWidth), Desktop.scale(img.originalHeight));
			}
		}
	}

	/**
	 * Draws the sprite at x, y of the target Graphics: fill, texture, border and text of its
	 * state.
	 */
	public void draw(Object target, boolean prerender, int x, int y, float time, boolean zoom) {
		Graphics g = (Graphics) target;
		boolean bright = state != 0;
		int fill = bright ? colorBright : color;
		if (fill != -1) {
			g.setColor(fill);
			g.fillRect(x, y, width, height);
		}
		// The bright state falls back to the normal texture when it has no bright one.
		AnimatedImage texture = bright && savedImage != null ? savedImage : image;
		if (texture != null && texture.currentImage != null) {
			drawTexture(g, texture.currentImage, x + textureOffsetX, y + textureOffsetY);
		}
		int border = bright ? borderColorBright : borderColor;
		if (border != -1) {
			g.setColor(border);
			int bevel = bright ? frameBevelBright : frameBevel;
			// Draws thickness plus bevel nested rectangles, each inset by one more pixel.
			// Thickness 1 with bevel 2 gives three rectangles, the innermost inset by 2.
			for (int i = 0; i < frameBevelThickness + bevel; i++) {
				g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
			}
		}
		if (text != null && text.length() != 0) {
			int left = x + textOffsetX + textPadding;
			int top = y + textOffsetY + textPadding;
			int inner = width - 2 * textPadding;
			Font2 bitmapFont = bright ? brightFont : font;
			if (bitmapFont != null) {
				// Alignment 0 is left, 1 centres by taking half of the spare width, and any other
				// value aligns right. Example: an inner width of 100 and text 40 wide with
				// alignment 1 shift the text by 30.
				int shift = textAlignment == 0 ? 0 : (inner - bitmapFont.stringWidth(text)) / (textAlignment == 1 ? 2 : 1);
				bitmapFont.drawText(g, text, left + shift, top);
				// A bitmap font ends drawing here, so the shadow and text colours apply only to
				// the host font.
				return;
			}
			g.setFont(FontCache.get(textSize, textStyle));
			if (textShadow != -1) {
				g.setColor(textShadow);
				// The shadow is drawn before the text so the text covers it.
				drawText(g, left + 1, top + 1, inner);
			}
			g.setColor(bright ? textColorBright : textColor);
			drawText(g, left, top, inner);
		}
	}

	private void drawText(Graphics g, int left, int top, int inner) {
		if (textFormatted) {
			// Formatted text wraps inside the box less its padding on both sides; otherwise the
			// characters are drawn on one line from left, top.
			IntBuffer.drawWrapped(g, left, top, inner, height - 2 * textPadding, text, textAlignment);
		} else {
			IntBuffer.drawChars(g, left, top, text);
		}
	}

	private void drawTexture(Graphics g, Bitmap bitmap, int left, int top) {
		// With a clip, the clipped region of the texture is copied at its own size, regardless of
		// the sprite size.
		if (clipWidth > 0 && clipHeight > 0) {
			int from = bitmap.offset + clipY * bitmap.width + clipX;
			Bitmap.drawClipped(g, bitmap.pixels, from, bitmap.width, left, top, clipWidth, clipHeight, bitmap.hasAlpha);
		} else if (textureTiling) {
			// The current clip is saved so the tiling clip to the sprite box can be undone
			// afterwards; clipRect only narrows the clip.
			int clipLeft = g.getClipX(), clipTop = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
			g.clipRect(left, top, width, height);
			// Tiles run from the top-left corner, and the last row and column are cut off by the
			// clip.
			for (int ty = 0; ty < height; ty += bitmap.height) {
				for (int tx = 0; tx < width; tx += bitmap.width) {
					bitmap.draw(g, left + tx, top + ty);
				}
			}
			g.setClip(clipLeft, clipTop, clipW, clipH);
		} else if (keepTextureSize || width <= 0 || height <= 0) {
			bitmap.draw(g, left, top);
		} else {
			bitmap.draw(g, left, top, width, height);
		}
	}
}
