/*
 * Menu page for the Chinese checkers game that forces a redraw of itself once the base class has
 * finished loading.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import com.dorrenix.smartbunny2._gamebase.GenericApp;
import com.dorrenix.smartbunny2._gamebase.MenuPage;

public final class ChineseCheckersPage extends MenuPage {

	public ChineseCheckersPage(GenericApp game) {
		super(game);
	}

	public final void onLoaded() {
		super.onLoaded();

                CheckersGame.markDirty(this);
	}
	
}
