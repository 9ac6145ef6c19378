/*
 * Chinese checkers application that creates its menu page and game scene when constructed.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import com.dorrenix.smartbunny2._gamebase.GenericApp;

public class App extends GenericApp {

	public App() {
		super(true, false, false);
		pPage = new ChineseCheckersPage(this);
		pCanvas = new ChineseCheckersScene(this);
	}
}
