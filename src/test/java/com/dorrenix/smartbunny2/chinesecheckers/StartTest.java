/*
 * Start-up with no command line shows the main menu: score board hidden, exit in its place, a
 * version text, and no language table. It also draws a wrapped title and checks that its first
 * line is centred.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.Frame;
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
		// Exit shares the score board's height, taking its place while the score board is hidden.
		assertEquals(menu.getSprite("btnScoreBoard").y, menu.getSprite("btnExit").y);
		assertNotNull(menu.getSprite("txtVersion").getText());
		assertNull(Application.languageTable);

		// a centred title that wraps at a space keeps its first line centred
		Frame title = menu.getSprite("txtTitle");
		title.setText("Chinese Checkers for everyone");
		// The title is drawn on black, so any non-black pixel in the first text line belongs to
		// the text.
		Image image = Image.createImage(title.width, title.height);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, title.width, title.height);
		title.draw(g, false, 0, 0, 0, false);
		int[] pixels = new int[title.width * g.getFont().getHeight()];
		image.getRGB(pixels, 0, title.width, 0, 0, title.width, g.getFont().getHeight());
		int left = title.width, right = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) != 0) {
				left = Math.min(left, i % title.width);
				right = Math.max(right, i % title.width);
			}
		}
		// The text must start more than 10 pixels in, with left and right margins differing by
		// under 12.
		assertTrue(left > 10 && Math.abs(left - (title.width - 1 - right)) < 12);
	}
}
