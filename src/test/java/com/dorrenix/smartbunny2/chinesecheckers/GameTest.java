/*
 * Plays through the game screen: human steps and jump chains built tap by tap, keys moving the
 * focus over hex neighbours, and the dialogs after a win, a loss or exit. Each test starts from
 * the fixture's fresh two-player game. A move takes three taps: select, add the target to the
 * path, then tap the target again to play it.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.ItemList;
import unnamed.MessageBox;

public class GameTest extends GameFixture {

	@Test
	public void humanStepThenComputerReplies() {
		Hole from = marbleWithStep(1), to = emptyNear(from);
		tap(from);
		assertTrue(from.marble.selected);
		tap(to);
		// The path holds the start and the target.
		assertEquals(2, game.path.size);
		tap(to);
		// Waits, as the fixture does, for animating to be set again after the computer's reply.
		TestHost.waitFor(() -> game.animating);
		assertNull(from.marble);
		assertEquals(1, to.marble.player);
		assertEquals(2, game.players[1].moves.size);
		assertTrue(game.players[1].score > 0);
	}

	@Test
	public void jumpChainIsRecordedAndDrawn() {
		// Each near(…, 5) takes the down-right neighbour, so start, over, first, overAgain and
		// last lie on one diagonal.
		Hole start = cell(TOP, 3), over = near(start, 5), first = near(over, 5);
		Hole overAgain = near(first, 5), last = near(overAgain, 5);
		// A marble on overAgain gives the second jump, from first over overAgain to last.
		Board.movePeg(cell(TOP, 0), overAgain);
		tap(start);
		tap(first);
		assertEquals(2, game.path.size);
		assertNotNull(canvas.getSprite("sptPath").image);
		tap(last);
		// Two jumps give four path entries: start, first, the hole jumped and last.
		assertEquals(4, game.path.size);
		tap(last);
		TestHost.waitFor(() -> game.animating);
		assertEquals(1, last.marble.player);
		assertNull(start.marble);
	}

	@Test
	public void tapOutOfReachClearsTheSelection() {
		Hole from = marbleWithStep(1);
		tap(from);
		// The middle hole at 6,8 cannot be reached from the top corner in one move.
		tap(game.board.cells[6][8]);
		assertFalse(from.marble.selected);
		assertEquals(0, game.path.size);
	}

	@Test
	public void keysMoveTheFocusAlongTheHexNeighbours() {
		ItemList board = (ItemList) canvas.getScene("sceneGame");
		Hole start = cell(TOP, 6);
		board.setSelected(start.view, false);
		TestHost.press(TestHost.FIRE);
		assertTrue(start.marble.selected);
		TestHost.press(TestHost.DOWN);
		assertSame(start.downLeft(), game.holeOf(board.selected));
		TestHost.press(TestHost.RIGHT);
		Hole right = game.holeOf(board.selected);
		assertSame(start.downLeft().right(), right);
		TestHost.press(TestHost.DOWN);
		assertSame(right.downRight(), game.holeOf(board.selected));
	}

	@Test
	public void aWinOffersANewGame() {
		Hole last = cell(BOTTOM, 9);
		// Direction 1 puts the tenth marble up-right of the last goal hole, so one move into it
		// wins.
		move(oneStepFromWinning(1, BOTTOM, 1), last);
		TestHost.tap(MessageBox.getButton(0));
		assertEquals(1, cell(TOP, 0).marble.player);
		assertTrue(game.animating);
	}

	@Test
	public void aLossAsksToPlayAgainAndNoGoesToTheMenu() {
		Hole last = cell(TOP, 9);
		// Player 2 is set one step short of the top corner; the human's step lets the computer
		// finish it.
		oneStepFromWinning(2, TOP, 4);
		Hole from = marbleWithStep(1);
		move(from, emptyNear(from));
		TestHost.waitFor(() -> canvas.scenes.indexOf(MessageBox.getCurrentScreen()) != -1);
		assertEquals(2, last.marble.player);
		TestHost.tap(MessageBox.getButton(2));
		assertEquals("MainEntry.txt", TestHost.canvas().getTemplateName());
	}

	@Test
	public void exitAsksAndNoByKeysReturnsToTheGameYesToTheMenu() {
		TestHost.tap("btnExit");
		// Moving right and firing chooses the dialog button that keeps the game.
		TestHost.press(TestHost.RIGHT);
		TestHost.press(TestHost.FIRE);
		assertSame(canvas, TestHost.canvas());
		assertEquals(-1, canvas.scenes.indexOf(MessageBox.getCurrentScreen()));
		TestHost.tap("btnExit");
		TestHost.tap(MessageBox.getButton(1));
		assertEquals("MainEntry.txt", TestHost.canvas().getTemplateName());
	}
}
