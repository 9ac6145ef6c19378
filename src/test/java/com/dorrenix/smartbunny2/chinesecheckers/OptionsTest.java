/*
 * Options chosen on the settings page are used by the next game and saved to Setting.txt under the
 * application name.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.PropertiesFile;
import unnamed.SceneCanvas;

public class OptionsTest {

	@Test
	public void choiceIsKeptAndPlayed() throws Exception {
		SceneCanvas page = TestHost.start(null);
		TestHost.tap("btnGameOption");
		assertEquals("Setting.txt", page.getTemplateName());
		// Two players is selected by default.
		assertEquals(1, page.getSprite("chkPlayers2").state);
		TestHost.tap("chkPlayers3");
		TestHost.tap("chkLevelHard");
		assertEquals(0, page.getSprite("chkPlayers2").state);
		TestHost.tap("lnkBack");
		TestHost.tap("btnStartGame");
		CheckersGame game = (CheckersGame) TestHost.field(TestHost.canvas(), "board");
		assertEquals(3, game.playerCount);
		// The hard level reaches the game as difficulty 3.
		assertEquals(3, TestHost.field(game, "difficulty"));
		PropertiesFile kept = new PropertiesFile();
		kept.load(Application.getApplicationName() + "/", "Setting.txt");
		// The saved selections are item indices: 1 is the third of the player-count boxes, 2 the
		// hard level.
		assertEquals(1, kept.getInt("playerNumber", "selected", 0));
		assertEquals(2, kept.getInt("difficultyLevel", "selected", 0));
	}
}
