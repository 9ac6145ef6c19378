package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

/**
 * One button of the on-screen pad; given in percent of the pad's unit square, kept in pixels
 * from the pad's origin.
 */
public final class TPadButton {

    public int x, y, width, height;
    public int kind, keyCode;
    public int pressed;
    public boolean enabled;
    public boolean visible = true;
    private VirtualTPad pad;

    TPadButton(VirtualTPad pad, int left, int top, int w, int h, int kind, int keyCode) {
        this.pad = pad;
        // Percent to pixels, truncated: with unitWidth 200, left 25 gives x 50.
        x = left * pad.unitWidth / 100;
        y = top * pad.unitHeight / 100;
        width = w * pad.unitWidth / 100;
        height = h * pad.unitHeight / 100;
        this.kind = kind;
        this.keyCode = keyCode;
    }

    /**
     * Draws the button: the handle (kind 1) as a small square, the others as framed boxes, in
     * the colours given to Desktop.setColors.
     */
    public static void draw(TPadButton button) {
        if (!button.visible) {
            return;
        }
        VirtualTPad pad = button.pad;
        Graphics g = VirtualTPad.getGraphics(pad);
        int[] colors = Application.desktop.padColors;
        int left = pad.originX + button.x;
        int top = pad.originY + button.y;
        if (button.kind == 1) {
            g.setColor(colors[4]);
            g.fillRect(left, top, button.width, button.height);
            // The label is drawn only in a non-zero pad state, anchored at its right end so it
            // ends at the handle's left edge.
            if (VirtualTPad.getState(pad) != 0) {
                g.setColor(colors[3]);
                g.setFont(Desktop.font);
                g.drawString(VirtualTPad.getLabelText(pad), left, top, Graphics.TOP | Graphics.RIGHT);
            }
            return;
        }
        g.setColor(button.pressed == 1 ? colors[1] : colors[0]);
        g.fillRect(left, top, button.width, button.height);
        g.setColor(colors[2]);
        // drawRect covers width+1 by height+1 pixels, so the frame reaches one pixel past the fill
        // on the right and bottom.
        g.drawRect(left, top, button.width, button.height);
    }
}
