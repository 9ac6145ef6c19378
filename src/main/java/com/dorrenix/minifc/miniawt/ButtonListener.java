/*
 * Callback through which a widget reports a click, with its event code and pointer position.
 */
package com.dorrenix.minifc.miniawt;

public interface ButtonListener {

    public abstract void onButtonClicked(Widget w, int code, int x, int y);
}
