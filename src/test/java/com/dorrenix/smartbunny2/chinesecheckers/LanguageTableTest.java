/*
 * Writes a language table where the test classpath keeps GUI files, then checks that the menu
 * takes its texts from it.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.SceneCanvas;

public class LanguageTableTest {

	@Test
	public void theTableGivesTheTexts() throws Exception {
		// The table is written before the start, so the application reads it at start-up.
		File table = new File("target/test-classes/GUI/LanguageTable.txt");
		table.getParentFile().mkdirs();
		FileWriter out = new FileWriter(table);
		// a key may be the same as a text before it
		out.write("LANGUAGE:ENGLISH, VERSION:Release, START_GAME:Play, ENGLISH:English");
		out.close();
		try {
			SceneCanvas menu = TestHost.start(null);
			assertEquals("Play", menu.getSprite("btnStartGame").getText().toString());
			assertTrue(menu.getSprite("txtVersion").getText().toString().startsWith("Release 1.0"));
		} finally {
			// Deleting it in finally keeps it away from tests that start without a table.
			table.delete();
		}
	}
}
