/*
 * Tapping exit shows the title text in the GUI scene, and the application then stops running on
 * its own.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.SceneCanvas;

public class ExitTest {

	@Test
	public void exitShowsTheByePageThenEnds() throws Exception {
		final SceneCanvas menu = TestHost.start(null);
		// The tap runs on its own thread, so this thread stays free to poll for the goodbye page
		// and the end.
		new Thread() {
			public void run() {
				TestHost.tap("btnExit");
			}
		}.start();
		TestHost.waitFor(() -> menu.getSprite("txtGameTitle") != null
				&& "SmartBunny2 - ChineseCheckers".equals(menu.getSprite("txtGameTitle").getText().toString()));
		assertTrue(menu.getScene("sceneGUI").shown);
		TestHost.waitFor(() -> !TestHost.running());
	}
}
