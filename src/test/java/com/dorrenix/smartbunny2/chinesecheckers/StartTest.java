package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.SceneCanvas;

public class StartTest {

	@Test
	public void startsToTheMainMenu() throws Exception {
		SceneCanvas menu = TestHost.start(null);
		assertEquals("MainEntry.txt", menu.getTemplateName());
		assertTrue(menu.getScene("MainMenu").shown);
		assertTrue(menu.getSprite("btnStartGame").visible);
		assertTrue(menu.getSprite("btnGameOption").visible);
		assertFalse(menu.getSprite("btnScoreBoard").visible);
		assertEquals(menu.getSprite("btnScoreBoard").y, menu.getSprite("btnExit").y);
		assertNotNull(menu.getSprite("txtVersion").getText());
		assertNull(Application.languageTable);
	}
}
