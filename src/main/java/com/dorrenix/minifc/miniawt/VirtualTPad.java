/*
 * Builds and runs an on-screen directional pad. The constructor sizes and places the pad from the
 * screen's shorter side and creates only the button kinds whose bits are set in keyFlags. As the
 * landscape arithmetic shows, addButton positions are hundredths of the pad's unit size, relative
 * to originX/originY. handlePointer hit-tests pointer events against the enabled buttons and turns
 * presses and releases into Application.desktop.fireAction calls with each button's key code. The
 * kind-1 handle button either drags the pad or, on a tap, toggles between state 0, where every
 * button is enabled, and a collapsed state, where only the handle is. drawButtons paints the
 * enabled buttons, and the static accessors expose private state to the package.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameList;

public final class VirtualTPad {

    /**
     * Top-left of the pad on screen: centred or bottom-aligned by the constructor, shifted by the
     * offsets, and moved afterwards by handle drags.
     */
    public int originX, originY;
    /**
     * Both are three quarters of the shorter screen side, so the pad is square in either layout.
     */
    public int unitWidth, unitHeight;
    /**
     * Taken from the constructor's w and h and added to the origin; the landscape layout subtracts
     * them again so the button columns are measured from the screen edges.
     */
    private int offsetX, offsetY;

    private String labelText = "Virtual T-Pad >> ";
    private FrameList buttons;

    /**
     * 0 is the portrait layout, 1 the landscape one.
     */
    private int layoutMode;

    /**
     * 0 enables every button; any other value leaves only the handle enabled (see setState).
     */
    private int state;
    boolean active;
    private boolean initialized = true;
    /**
     * Set from the constructor's x and y and only read back through getAnchorX/getAnchorY.
     */
    private int anchorX, anchorY;

    private Graphics graphics;

    private long timestamp;
    /**
     * Starts true and is cleared by setState(0) or clearPressEnabled.
     */
    private boolean pressEnabled;

    /**
     * Pointer position minus origin at the handle press, so later moves keep the same grab point
     * on the pad.
     */
    private int dragOffsetX, dragOffsetY;
    private boolean dragging;
    /**
     * Sum of per-move distances since the handle press; it decides between a drag and a tap on
     * release.
     */
    private int dragDistance;

    /**
     * x and y become the anchor and w and h the origin offsets; keyFlags is a bit set of the
     * button kinds to create, and layout is 0, 1 or -1 for an automatic choice.
     */
    VirtualTPad(int x, int y, int w, int h, int keyFlags, int layout) {
        buttons = new FrameList(16, 50, "Virtual T-Pad");
        state = 1;
        active = false;
        timestamp = 0;
        pressEnabled = true;
        dragging = false;
        dragDistance = 0;

        offsetX = w;
        offsetY = h;
        Desktop dt = Application.desktop;

        // Landscape is chosen only when the screen is strictly wider than tall, so a square screen
        // gets portrait.
        if (layout == -1) {
            layoutMode = Desktop.width > Desktop.height ? 1 : 0;
        } else {
            layoutMode = layout;
        }

        VirtualTPad vpad = this;
        int short_side = Math.min(Desktop.width, Desktop.height);

        // Subtraction binds before the shift. Example on a 240x320 screen: unit = 240*3>>2 = 180,
        // originX = (240-180)>>1 = 30, originY = 320-180 = 140, so the pad is centred horizontally
        // on the bottom edge; in landscape it is centred both ways.
        if (vpad.layoutMode == 0) {
            // portrait mode
            vpad.unitWidth = short_side * 3 >> 2;
            vpad.unitHeight = vpad.unitWidth;
            vpad.originX = Desktop.width - vpad.unitWidth >> 1;
            vpad.originY = Desktop.height - vpad.unitHeight;
        } else {
            // landscape mode
            vpad.unitHeight = short_side * 3 >> 2;
            vpad.unitWidth = vpad.unitHeight;
            vpad.originX = Desktop.width - vpad.unitWidth >> 1;
            vpad.originY = Desktop.height - vpad.unitHeight >> 1;
        }
        vpad.originX += vpad.offsetX;
        vpad.originY += vpad.offsetY;

        // 動態計算個個按鈕的座標
        int v_key = 0;
        int v_key1 = 0;
        int v_key2 = 0;
        int v_key3 = 0;
        int v_key4 = 0;
        // Without the centre button (flag bit 32), the up button moves to row 39 and the side
        // buttons to row 50, otherwise to 14 and 41.
        boolean noFireButton = (keyFlags & 32) == 0;
        // In portrait every position stays within 0 to 100 of the pad, with the handle in the
        // bottom-right corner and the centre button at 41,41.
        if (layoutMode == 0) {
            v_key = dt.getKeyCode(8);
            v_key1 = dt.getKeyCode(2);
            v_key2 = dt.getKeyCode(5);
            v_key3 = dt.getKeyCode(1);
            v_key4 = dt.getKeyCode(6);

            int upRow = noFireButton ? 39 : 14, sideRow = noFireButton ? 50 : 41;
            addButton(keyFlags, 78, 78, 9, 9, 1, 0);

            addButton(keyFlags, 41, 41, 18, 18, 32, v_key);
            addButton(keyFlags, 5, sideRow, 18, 18, 2, v_key1);
            addButton(keyFlags, 77, sideRow, 18, 18, 4, v_key2);
            addButton(keyFlags, 41, upRow, 18, 18, 8, v_key3);
            addButton(keyFlags, 41, 68, 18, 18, 16, v_key4);
        } else {
            v_key = dt.getKeyCode(8);
            v_key1 = dt.getKeyCode(2);
            v_key2 = dt.getKeyCode(5);
            v_key3 = dt.getKeyCode(1);
            v_key4 = dt.getKeyCode(6);

            // px and py are the centred position without the offsets, so the columns below are
            // laid out against the screen edges.
            int px = vpad.originX - vpad.offsetX;
            int py = vpad.originY - vpad.offsetY;
            // Converts screen x = 0 into pad hundredths. Example on 320x240: unit 180, px 70, py
            // 30, pos_lx = 10 + (-7000/180) = 10 - 38 = -28, pos_rx = -30 + 25000/180 = 108,
            // pos_uy = -30 + 21000/180 = 86, so the columns reach out towards both screen edges.
            int pos_lx = 10 + ((0 - px) * 100) / vpad.unitWidth;
            int pos_rx = -30 + (Desktop.width - px) * 100 / vpad.unitWidth;
            int pos_uy = -30 + (Desktop.height - py) * 100 / vpad.unitHeight;

            addButton(keyFlags, 10 + pos_rx, 15 + pos_uy, 9, 9, 1, 0);

            addButton(keyFlags, 41, pos_uy + 0, 18, 18, 32, v_key);

            addButton(keyFlags, pos_lx, 10, 18, 18, 2, v_key1);
            addButton(keyFlags, pos_rx, 10, 18, 18, 4, v_key2);

            // Up and down each get a button in both columns with the same kind and key code;
            // findButton returns the left one, which is added first.
            addButton(keyFlags, pos_lx, 41, 18, 18, 8, v_key3);
            addButton(keyFlags, pos_rx, 41, 18, 18, 8, v_key3);

            addButton(keyFlags, pos_lx, 72, 18, 18, 16, v_key4);
            addButton(keyFlags, pos_rx, 72, 18, 18, 16, v_key4);
        }

        // Kept so getGraphics can hand it out.
        graphics = dt.getGraphics();

        anchorX = x;
        anchorY = y;

        // state is 1 at this point, so the pad starts collapsed with only the handle enabled.
        setState(state);
    }

    /**
     * Marks the pad active and releases every button still held, sending code 0 with its key code
     * and clearing its pressed flag.
     */
    public final void activate(boolean yes) {
        active = true;

        for (int i = 0; i < buttons.size; i++) {
            TPadButton pb;
            pb = (TPadButton) buttons.get(i);

            if (pb.pressed == 1) {
                Application.desktop.fireAction(0, pb.keyCode);
            }

            pb.pressed = 0;
        }
    }

    public final void setState(int s) {
        state = s;
        // pressEnabled is cleared inside the loop, so it changes only when at least one button
        // exists.
        if (state == 0) {
            for (int i = 0; i < buttons.size; i++) {
                ((TPadButton) buttons.get(i)).enabled = true;
                pressEnabled = false;
            }
        } else {
            for (int i = 0; i < buttons.size; i++) {
                TPadButton pb;
                pb = (TPadButton) buttons.get(i);
                // Any state other than 0 collapses the pad to the handle.
                pb.enabled = (pb.kind == 1);
            }
        }
    }

    /**
     * Only enabled buttons are painted, so a collapsed pad shows just the handle.
     */
    public final void drawButtons() {
        for (int i = 0; i < buttons.size; i++) {
            TPadButton pb;
            pb = (TPadButton) buttons.get(i);
            if (pb.enabled) {
                TPadButton.draw(pb);
            }
        }
    }

    /**
     * Returns the first button of the kind in insertion order, or null when keyFlags left that
     * kind out.
     */
    public final TPadButton findButton(int kind) {
        for (int i = 0, j = buttons.size; i < j; i++) {
            TPadButton pb;
            if ((pb = (TPadButton) buttons.get(i)).kind == kind) {
                return pb;
            }
        }
        return null;
    }

    private void addButton(int keyFlags, int left, int top, int w, int h, int kind, int keyCode) {
        // A kind is created only when its bit is in keyFlags, so without bit 1 there is no handle
        // to drag or tap.
        if ((keyFlags & kind) != 0) {
            TPadButton pb = new TPadButton(this, left, top, w, h, kind, keyCode);
            buttons.add(pb);
        }
    }

    /**
     * Codes as handled here: 1 press, 3 move, 0 release. Returns true when an enabled button took
     * the event, and false otherwise, including every move while dragging.
     */
    final boolean handlePointer(int code, int x, int y) {
        // While dragging the handle, moves are consumed to reposition the pad and track the
        // distance moved since the press.
        if (code == 3 && dragging) {
            int old_ox = originX;
            int old_oy = originY;
            originX = x - dragOffsetX;
            originY = y - dragOffsetY;
            // Each move adds the larger of its x and y shifts; moves of (5,2) then (4,9) add 5 + 9
            // = 14, which is over 12, so the release counts as a drag.
            int dist = Math.max(Math.abs(originX - old_ox), Math.abs(originY - old_oy));
            dragDistance += dist;
            return false;
        }

        // Once res is true, later buttons under the pointer are not hit-tested, so the
        // earlier-added button wins an overlap.
        boolean res = false;
        for (int i = 0, j = buttons.size; i < j; i++) {
            TPadButton pb = (TPadButton) buttons.get(i);
            if (!pb.enabled) {
                continue;
            }

            int l = originX + pb.x;
            int t = originY + pb.y;
            // The handle's hit box grows by half its width on every side, e.g. a width of 9 gives
            // a margin of 4; all edges are inclusive.
            int margin = (pb.kind == 1) ? pb.width >> 1 : 0;

            // 有觸及
            if (!res && x >= l - margin && x <= l + pb.width + margin
                    && y >= t - margin && y <= t + pb.height + margin) {
                // Press and move mark the button held, and a release clears it.
                pb.pressed = (code == 1 || code == 3) ? 1 : 0;
                if (pb.kind == 1) {
                    // The grab point is stored here so that drag moves keep the same
                    // pointer-to-origin offset.
                    if (code == 1) {
                        dragOffsetX = x - originX;
                        dragOffsetY = y - originY;
                        dragging = true;
                        dragDistance = 0;
                    } else if (code == 0) {
                        dragging = false;
                        // A handle release after moving more than 12 pixels in all counts as
                        // a drag, not a tap; only a tap toggles between state 0 and 1.
                        if (dragDistance > 12) {
                            dragDistance = 0;
                        } else {	// ok, toggle menu
                            pb.pressed = 0;
                            setState(state == 0 ? 1 : 0);
                        }
                    }
                } else if (code == 1) {
                    // Other buttons send action 1 on press and 0 on release; a move over them only
                    // marks them held.
                    Application.desktop.fireAction(1, pb.keyCode);
                } else if (code == 0) {
                    Application.desktop.fireAction(0, pb.keyCode);
                }
                res = true;
            } // 沒有觸及
            else if (pb.pressed == 1) {
                // A held button the pointer has left is released, so sliding off a button sends
                // its release action; a button with key code 0, such as the handle, sends none.
                pb.pressed = 0;
                if (pb.keyCode != 0) {
                    Application.desktop.fireAction(0, pb.keyCode);
                }
            }
        }
        return res;
    }

    /**
     * Static accessors give package code access to private fields; setTimestamp returns the value
     * it stores and the clear methods return false.
     */
    static Graphics getGraphics(VirtualTPad vp) {
        return vp.graphics;
    }

    static int getAnchorX(VirtualTPad vp) {
        return vp.anchorX;
    }

    static int getAnchorY(VirtualTPad vp) {
        return vp.anchorY;
    }

    static int getState(VirtualTPad vp) {
        return vp.state;
    }

    static boolean isPressEnabled(VirtualTPad vp) {
        return vp.pressEnabled;
    }

    static boolean isInitialized(VirtualTPad vp) {
        return vp.initialized;
    }

    static long setTimestamp(VirtualTPad vp, long timestamp) {
        vp.timestamp = timestamp;
        return timestamp;
    }

    static boolean clearInitialized(VirtualTPad vp) {
        vp.initialized = false;
        return false;
    }

    static long getTimestamp(VirtualTPad vp) {
        return vp.timestamp;
    }

    static boolean clearPressEnabled(VirtualTPad vp) {
        vp.pressEnabled = false;
        return false;
    }

    static String getLabelText(VirtualTPad vp) {
        return vp.labelText;
    }
}
