/*
 * Keys move the menu selection, the selected button wobbles its text over time, and FIRE on Start
 * opens the game scene.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.Frame;
import unnamed.SceneCanvas;

public class MenuTest {

	@Test
	public void keysMoveTheWobblingSelectionAndFireStartsTheGame() throws Exception {
		SceneCanvas menu = TestHost.start(null);
		Frame start = menu.getSprite("btnStartGame"), option = menu.getSprite("btnGameOption");
		TestHost.press(TestHost.DOWN);
		assertEquals(0, start.state);
		assertEquals(1, option.state);
		// The text offset before and after a settle differs only if the wobble animation advanced.
		int first = option.textOffsetX;
		TestHost.settle();
		assertTrue(option.offset > 0);
		assertNotEquals(first, option.textOffsetX);
		TestHost.press(TestHost.UP);
		assertEquals(1, start.state);
		TestHost.press(TestHost.FIRE);
		assertTrue(TestHost.canvas() instanceof ChineseCheckersScene);
		assertTrue(TestHost.canvas().getScene("sceneGame").shown);
	}
}
