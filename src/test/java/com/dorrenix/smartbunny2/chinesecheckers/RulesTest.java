/*
 * Tests board rules and the computer's move search on boards built without a screen. Each test
 * makes its own board, so none shares state. Move lists are gathered per hole with collectMoves,
 * or as encoded integers through generateMoves, encodeMove and decodeCell, and findBestMove runs
 * on a copy so the test board stays as it was.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

import unnamed.IntBuffer;

/** The board's rules and the computer's search, on boards built as CheckersGame.reset builds them. */
public class RulesTest {

	/**
	 * Players are numbered from 1; the second Player argument is true only for the first player.
	 */
	static Board board(int players) {
		CheckersGame game = new CheckersGame();
		game.playerCount = players;
		game.players = new Player[players];
		for (int i = 0; i < players; i++) {
			game.players[i] = new Player(i + 1, i == 0, "");
		}
		return new Board(game, true);
	}

	/**
	 * Scans the whole 13 by 17 grid, blocked holes included, since they never carry a marble.
	 */
	static int marbles(Board board, int player) {
		int count = 0;
		for (int x = 0; x < 13; x++) {
			for (int y = 0; y < 17; y++) {
				Marble marble = board.cells[x][y].marble;
				count += marble != null && marble.player == player ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void everyPlayerStartsWithTenMarblesInItsOwnCorner() {
		// Indexed by player count, so entries 0 and 1 are empty; with two players they take
		// corners 1 and 4.
		int[][] corners = { {}, {}, { 1, 4 }, { 1, 3, 5 }, { 1, 4, 3, 6 }, { 1, 2, 3, 4, 5 }, { 1, 2, 3, 4, 5, 6 } };
		for (int players = 2; players <= 6; players++) {
			Board board = board(players);
			int holes = 0;
			for (int x = 0; x < 13; x++) {
				for (int y = 0; y < 17; y++) {
					holes += board.cells[x][y].blocked ? 0 : 1;
				}
			}
			// Of the 13 by 17 grid, 121 holes are open for every player count.
			assertEquals(121, holes);
			for (int p = 1; p <= players; p++) {
				assertEquals(10, marbles(board, p));
				assertEquals(corners[players][p - 1], board.config.players[p - 1].corner);
			}
		}
	}

	@Test
	public void marblesStepToEmptyNeighboursAndJumpInChains() {
		Board board = board(2);
		Vector moves = new Vector();
		// Hole 8,3 is in the front row of the top corner, and its left neighbour 7,3 is occupied
		// by a marble.
		board.cells[8][3].collectMoves(moves);
		assertTrue(moves.contains(board.cells[8][3].downRight()));
		assertFalse(moves.contains(board.cells[7][3]));
		Hole back = board.cells[6][2];
		back.collectMoves(moves);
		// Two down-left steps from 6,2 jump over the occupied 5,3 onto an empty hole.
		Hole landing = back.downLeft().downLeft();
		assertTrue(moves.contains(landing));
		// Putting a marble right below landing allows a second jump in the same chain.
		Board.movePeg(board.cells[6][0], landing.downRight());
		back.collectMoves(moves);
		assertTrue(moves.contains(landing.downRight().downRight()));
	}

	@Test
	public void sideCornersAreClosedToPlayersWhoDoNotStartOrEndThere() {
		Board board = board(2);
		// Hole 3,4 lies in a side corner where neither of the two players starts or ends.
		Hole corner = board.cells[3][4];
		Board.movePeg(board.cells[5][3], corner.right());
		Vector moves = new Vector();
		corner.right().collectMoves(moves);
		assertFalse(moves.contains(corner));
		assertTrue(moves.contains(corner.right().downRight()));
	}

	@Test
	public void aPlayerWinsWithAllTenInTheOppositeCorner() {
		Board board = board(2);
		// The same holes as GameFixture.BOTTOM, the corner opposite player 1.
		int[] goal = { 6, 16, 6, 15, 7, 15, 5, 14, 6, 14, 7, 14, 5, 13, 6, 13, 7, 13, 8, 13 };
		int before = board.computeProgress(0);
		for (int i = 0; i < 10; i++) {
			Hole target = board.cells[goal[2 * i]][goal[2 * i + 1]];
			// Each goal hole is first emptied onto the middle row, columns 2 to 11, so a marble
			// from the upper rows can take its place.
			Board.movePeg(target, board.cells[i + 2][8]);
			assertFalse(board.hasWinner());
			Hole from = null;
			// Takes the first marble found in rows 0 to 7, column by column.
			for (int x = 0; x < 13 && from == null; x++) {
				for (int y = 0; y < 8 && from == null; y++) {
					from = board.cells[x][y].marble != null ? board.cells[x][y] : null;
				}
			}
			Board.movePeg(from, target);
		}
		assertTrue(board.hasWinner());
		assertTrue(board.computeProgress(0) > before);
	}

	@Test
	public void aMarbleOffersItsBestMoveAndARunnerUp() {
		Board board = board(2);
		// Filled by generateMoves with one encoded integer per move.
		IntBuffer moves = new IntBuffer(16, 50);
		board.generateMoves(1, 0, false, moves);
		HashSet distinct = new HashSet();
		for (int i = 0; i < moves.size; i++) {
			distinct.add(new Integer(moves.getAt(i)));
		}
		// seven marbles can move at the start, each to two holes
		assertEquals(14, moves.size);
		// Equal counts mean no move is listed twice.
		assertEquals(14, distinct.size());
	}

	@Test
	public void theSearchTriesOnlyTheMovesThereAre() {
		Board board = board(2);
		// player 1 hems in player 2's home corner but for one jump, from 5,13 over 4,12 to 4,11
		int[] walls = { 4, 12, 5, 12, 6, 12, 7, 12, 8, 12, 5, 11, 6, 11, 7, 11, 8, 11, 9, 11 };
		// Both indices rise within one call, left to right, so each marble from rows 0 to 3 lands
		// on the next x, y pair of walls.
		for (int y = 0, i = 0; y < 4; y++) {
			for (int x = 0; x < 13; x++) {
				if (board.cells[x][y].marble != null) {
					Board.movePeg(board.cells[x][y], board.cells[walls[i++]][walls[i++]]);
				}
			}
		}
		int jump = Board.encodeMove(board.cells[5][13], board.cells[4][11]);
		// late in the opening the search goes through searchJumps, before it through searchSteps
		assertEquals(jump, new MoveSearch().findBestMove(2, board.copy(), 0, 3, false));
		// The same jump at move number 20, where the search takes a different path.
		assertEquals(jump, new MoveSearch().findBestMove(2, board.copy(), 20, 3, false));
	}

	@Test
	public void theSearchPicksAGainingMoveWithoutTouchingTheBoard() {
		Board board = board(2);
		int before = board.computeProgress(1);
		for (int depth = 1; depth <= 3; depth++) {
			// The search works on a copy, so the board below still shows the starting position for
			// each depth.
			int move = new MoveSearch().findBestMove(2, board.copy(), 0, depth, false);
			assertNotEquals(0, move);
			// decodeCell index 0 is the start and 1 the target: a player 2 marble moves to an
			// empty hole.
			assertEquals(2, board.decodeCell(move, 0).marble.player);
			assertNull(board.decodeCell(move, 1).marble);
			Board.movePeg(board.decodeCell(move, 0), board.decodeCell(move, 1));
			assertTrue(board.computeProgress(1) > before);
			// Moving back restores the board for the next depth.
			Board.movePeg(board.decodeCell(move, 1), board.decodeCell(move, 0));
		}
	}
}
