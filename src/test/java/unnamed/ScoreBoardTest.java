/*
 * Drives a started game through two wins against a two-entry score board. A named win of 30 must
 * push out the lowest seeded score, while a win of 35 confirmed with no name must leave the board
 * as it was. Record 1 of the store holds one tab-separated line per entry, best first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.TestHost;
import com.dorrenix.smartbunny2._gamebase.GenericApp;

public class ScoreBoardTest {

	/**
	 * The store must already exist, since it is opened without create.
	 */
	private static String kept() throws Exception {
		RecordStore store = RecordStore.openRecordStore("ScoreBoard", false);
		String text = new String(store.getRecord(1), "UTF-8");
		store.closeRecordStore();
		return text;
	}

	private static void key(int code) {
		Application.desktop.fireAction(1, code);
		Application.desktop.fireAction(0, code);
	}

	private static void waitForPage(final String name) {
		TestHost.waitFor(() -> name.equals(TestHost.canvas().getTemplateName()) && !TestHost.canvas().loading);
	}

	@Test
	public void keepsTheBestInOrderAndEntersANamedScoreOnly() throws Exception {
		TestHost.start("Action:startGame");
		final GenericApp app = (GenericApp) Application.instance;
		TestHost.waitFor(() -> TestHost.canvas() == app.pCanvas && !app.pCanvas.loading);
		TestHost.settle();
		ScoreBoard.init(2);
		ScoreBoard.save("Ann", 20, "d1", null);
		ScoreBoard.save("Bob", 40, "d2", null);
		assertFalse(ScoreBoard.qualifies(20));
		assertTrue(ScoreBoard.qualifies(21));

		app.score = 30;
		app.exitGame(GenericApp.QUIT_WON);
		assertTrue(TestHost.canvas() instanceof InputPad);
		key('C');
		key('y');
		key('x');
		// Code -8 drops the last typed character, so the saved name is "Cy".
		key(-8);
		TestHost.press(TestHost.FIRE);
		waitForPage("ScoreBoard.txt");
		assertTrue(kept().startsWith("Bob\t40\td2\t\nCy\t30\t"));
		// Reloading from the store shows 30 is now the lowest kept score.
		ScoreBoard.init(2);
		assertFalse(ScoreBoard.qualifies(30));

		app.score = 35;
		app.exitGame(GenericApp.QUIT_WON);
		// Confirming with no typed name returns to the main entry without saving.
		TestHost.press(TestHost.FIRE);
		waitForPage("MainEntry.txt");
		assertEquals(2, kept().split("\n").length);
		assertTrue(kept().startsWith("Bob\t40\td2\t\nCy\t30\t"));
	}
}
