package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.ItemList;
import unnamed.MessageBox;
import unnamed.SceneCanvas;

/** A fresh two-player game at the normal level for each test. */
public class GameTest {

	static final int[] TOP = { 6, 0, 6, 1, 7, 1, 5, 2, 6, 2, 7, 2, 5, 3, 6, 3, 7, 3, 8, 3 };
	static final int[] BOTTOM = { 6, 16, 6, 15, 7, 15, 5, 14, 6, 14, 7, 14, 5, 13, 6, 13, 7, 13, 8, 13 };

	static SceneCanvas canvas;
	static CheckersGame game;

	@BeforeClass
	public static void startApp() throws Exception {
		TestHost.start(null);
	}

	@Before
	public void newGame() throws Exception {
		if (!(TestHost.canvas() instanceof ChineseCheckersScene)) {
			TestHost.tap("btnStartGame");
		}
		canvas = TestHost.canvas();
		game = (CheckersGame) TestHost.field(canvas, "board");
		TestHost.waitFor(() -> game.animating);
		game.restart();
		TestHost.settle();
	}

	Hole cell(int[] cells, int index) {
		return game.board.cells[cells[index * 2]][cells[index * 2 + 1]];
	}

	Hole[] cells(int[] cells, int count) {
		Hole[] holes = new Hole[count];
		for (int i = 0; i < count; i++) {
			holes[i] = cell(cells, i);
		}
		return holes;
	}

	static Hole near(Hole hole, int direction) {
		Hole[] near = { hole.upLeft(), hole.upRight(), hole.left(), hole.right(), hole.downLeft(), hole.downRight() };
		Hole found = near[direction];
		return found == null || found.blocked ? null : found;
	}

	/** An empty neighbour in the middle columns, out of the side corners. */
	static Hole emptyNear(Hole hole) {
		for (int d = 0; d < 6; d++) {
			Hole near = near(hole, d);
			if (near != null && near.marble == null && near.column >= 4 && near.column <= 8) {
				return near;
			}
		}
		return null;
	}

	Hole marbleWithStep(int player) {
		for (int y = 0; y < 17; y++) {
			for (int x = 0; x < 13; x++) {
				Hole hole = game.board.cells[x][y];
				if (hole.marble != null && hole.marble.player == player && emptyNear(hole) != null) {
					return hole;
				}
			}
		}
		return null;
	}

	/** Moves whatever stands on the holes to free holes in the middle rows. */
	void clear(Hole[] holes) {
		for (int i = 0; i < holes.length; i++) {
			for (int y = 8; holes[i].marble != null; y++) {
				for (int x = 0; x < 13 && holes[i].marble != null; x++) {
					if (!game.board.cells[x][y].blocked && game.board.cells[x][y].marble == null) {
						Board.movePeg(holes[i], game.board.cells[x][y]);
					}
				}
			}
		}
	}

	/** Puts the player's marbles on the holes. */
	void place(int player, Hole[] holes) {
		clear(holes);
		for (int y = 0, i = 0; y < 17; y++) {
			for (int x = 0; x < 13 && i < holes.length; x++) {
				Hole hole = game.board.cells[x][y];
				if (hole.marble != null && hole.marble.player == player && !java.util.Arrays.asList(holes).contains(hole)) {
					Board.movePeg(hole, holes[i++]);
				}
			}
		}
	}

	/** Puts nine of the player's marbles in its goal and the tenth next to the last goal hole. */
	Hole oneStepFromWinning(int player, int[] goalCells, int direction) {
		Hole[] goal = cells(goalCells, 10);
		clear(goal);
		goal[9] = near(goal[9], direction);
		place(player, goal);
		return goal[9];
	}

	static void tap(Hole hole) {
		TestHost.tap(hole.view);
	}

	void move(Hole from, Hole to) {
		tap(from);
		tap(to);
		tap(to);
	}

	@Test
	public void humanStepThenComputerReplies() {
		Hole from = marbleWithStep(1), to = emptyNear(from);
		tap(from);
		assertTrue(from.marble.selected);
		tap(to);
		assertEquals(2, game.path.size);
		tap(to);
		TestHost.waitFor(() -> game.animating);
		assertNull(from.marble);
		assertEquals(1, to.marble.player);
		assertEquals(2, game.players[1].moves.size);
		assertTrue(game.players[1].score > 0);
	}

	@Test
	public void jumpChainIsRecordedAndDrawn() {
		Hole start = cell(TOP, 3), over = near(start, 5), first = near(over, 5);
		Hole overAgain = near(first, 5), last = near(overAgain, 5);
		Board.movePeg(cell(TOP, 0), overAgain);
		tap(start);
		tap(first);
		assertEquals(2, game.path.size);
		assertNotNull(canvas.getSprite("sptPath").image);
		tap(last);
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
		move(oneStepFromWinning(1, BOTTOM, 1), last);
		TestHost.tap(MessageBox.getButton(0));
		assertEquals(1, cell(TOP, 0).marble.player);
		assertTrue(game.animating);
	}

	@Test
	public void aLossAsksToPlayAgainAndNoGoesToTheMenu() {
		Hole last = cell(TOP, 9);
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
		TestHost.press(TestHost.RIGHT);
		TestHost.press(TestHost.FIRE);
		assertSame(canvas, TestHost.canvas());
		assertEquals(-1, canvas.scenes.indexOf(MessageBox.getCurrentScreen()));
		TestHost.tap("btnExit");
		TestHost.tap(MessageBox.getButton(1));
		assertEquals("MainEntry.txt", TestHost.canvas().getTemplateName());
	}
}
