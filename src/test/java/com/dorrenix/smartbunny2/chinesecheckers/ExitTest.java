package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.SceneCanvas;

public class ExitTest {

	@Test
	public void exitShowsTheByePageThenEnds() throws Exception {
		final SceneCanvas menu = TestHost.start(null);
		new Thread() {
			public void run() {
				TestHost.tap("btnExit");
			}
		}.start();
		TestHost.waitFor(() -> "Bye.txt".equals(menu.getTemplateName()) && !menu.loading);
		assertEquals("SmartBunny2 - ChineseCheckers", menu.getSprite("txtGameTitle").getText().toString());
		TestHost.waitFor(() -> !TestHost.running());
	}
}
