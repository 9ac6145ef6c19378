package com.dorrenix.smartbunny2.chinesecheckers;

import org.junit.Before;
import org.junit.BeforeClass;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.SceneCanvas;

/** A fresh two-player game at the normal level for each test, and ways to set its board. */
public abstract class GameFixture {

	/**
	 * Column and row pairs: TOP is player 1's home corner in rows 0 to 3, BOTTOM the opposite
	 * corner in rows 13 to 16. Entry i is at 2i and 2i + 1.
	 */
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
		// A test that ended inside a game leaves its canvas current, so exit and confirm with FIRE
		// to reach the menu first.
		if (TestHost.canvas() instanceof ChineseCheckersScene) {
			TestHost.tap("btnExit");
			TestHost.press(TestHost.FIRE);
		}
		TestHost.tap("btnStartGame");
		canvas = TestHost.canvas();
		game = (CheckersGame) TestHost.field(canvas, "board");
		// Tests touch the board only once the new game has set animating.
		TestHost.waitFor(() -> game.animating);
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
		// Direction 0 is upLeft, 1 upRight, 2 left, 3 right, 4 downLeft and 5 downRight; a missing
		// or blocked hole gives null.
		Hole[] near = { hole.upLeft(), hole.upRight(), hole.left(), hole.right(), hole.downLeft(), hole.downRight() };
		Hole found = near[direction];
		return found == null || found.blocked ? null : found;
	}

	/** An empty neighbour in the middle columns, out of the side corners. */
	static Hole emptyNear(Hole hole) {
		for (int d = 0; d < 6; d++) {
			Hole near = near(hole, d);
			// Columns 4 to 8 keep the step out of the side corners, which are closed to players
			// who neither start nor end there.
			if (near != null && near.marble == null && near.column >= 4 && near.column <= 8) {
				return near;
			}
		}
		return null;
	}

	Hole marbleWithStep(int player) {
		// The board is 13 columns by 17 rows, scanned row by row from the top.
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
			// Starts at row 8 and takes the first free hole of each row until the hole is empty.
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
				// Marbles already standing on one of the holes are left there, and i stops at the
				// number of holes.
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
		// The tenth goal hole is swapped for its neighbour, so one step from there back into the
		// last goal hole wins.
		goal[9] = near(goal[9], direction);
		place(player, goal);
		return goal[9];
	}

	static void tap(Hole hole) {
		TestHost.tap(hole.view);
	}

	void move(Hole from, Hole to) {
		// The first tap selects, the second picks the target and the third confirms the move.
		tap(from);
		tap(to);
		tap(to);
	}
}
