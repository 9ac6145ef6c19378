/*
 * Starting with the command line Action:startGame opens the game scene directly.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

public class CommandLineGameTest {

	@Test
	public void startGameActionSkipsTheMenu() throws Exception {
		assertTrue(TestHost.start("Action:startGame") instanceof ChineseCheckersScene);
	}
}
