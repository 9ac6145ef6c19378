/*
 * Starting with Action:gotoPage(Setting.txt) opens the settings page at once.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

public class CommandLinePageTest {

	@Test
	public void gotoPageActionOpensThatPage() throws Exception {
		assertEquals("Setting.txt", TestHost.start("Action:gotoPage(Setting.txt)").getTemplateName());
	}
}
