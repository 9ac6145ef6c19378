/*
 * Sets up and holds a Chinese-checkers position on a 13 by 17 grid of Hole slots and supports a
 * move search over it. The constructor builds a star-shaped board, gives each playable hole its
 * lookup values and places ten pegs per player for two to six players. Moves are ints packed by
 * encodeMove and unpacked by decodeCell. generateMoves lists a player's candidate moves ranked by
 * Hole.evaluate, applyMoves and undoMoves play a list forward and back through movePeg, and copy
 * builds a second board through withBoard and copyFor. Each player's ten pegs sit in one
 * contiguous block of pegs, and move generation, scoring, progress and win checks all find them
 * there by player number.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import java.util.Vector;

import unnamed.IntBuffer;

/**
 * Slots are addressed as cells[column][row]. Of the 221 slots, 121 are playable and form a
 * six-pointed star whose tips are the six points listed in placePegs' mapx and mapy; the other 100
 * are created as blocked slots.
 */
public final class Board
{
	/**
	 * Player p (numbered from 1) owns pegs[(p-1)*10] to pegs[(p-1)*10+9], because placePegs is
	 * called in player order and fills from index 0.
	 */
	private Marble[] pegs;
	/**
	 * Next free index in pegs; only placePegs advances it.
	 */
	private int pegCount;
	/**
	 * One score per player, overwritten on each computeScores call; that method returns this same
	 * array, so a caller keeping an earlier result sees it change.
	 */
	private int[] scores;
	/**
	 * Supplies playerCount and the players entries whose corner placePegs sets.
	 */
	public CheckersGame config;
	/**
	 * 13 columns by 17 rows; every slot, blocked or not, holds a Hole once the board is populated.
	 */
	public Hole[][] cells;

	/**
	 * With populate false no slot or peg is created: every cells entry and pegs entry stays null
	 * until the caller fills them, as copy() does. With populate true, the slots are built first,
	 * then the lookup values, then the pegs, which need the slots to exist.
	 */
	public Board(CheckersGame config, boolean populate)
	{
		this.pegCount = 0;
		this.cells = new Hole[13][17];
		// Ten pegs per player, so two players give 20 entries and six give 60.
		this.pegs = new Marble[config.playerCount * 10];
		this.scores = new int[config.playerCount];
		this.config = config;
		
		if (populate)
		{
			// Each pass builds a row r and its mirror row 16 minus r from the same pattern. s<<4
			// gives rows 0 and 16, 1+s*14 gives rows 1 and 15, and so on up to 7+(s<<1) for rows 7
			// and 9. Row 8 is built once after the loop.
			for (int s = 0; s <= 1; s++)
			{
				for (int spot = 0; spot < 6; spot++)
				{
					// A third argument of true marks a slot off the star. (false, true) marks a
					// hole in one of the six triangles, and (false, false) marks one of the 61
					// holes of the central hexagon. Row 0 ends up with a single playable hole at
					// column 6.
					this.createCell(spot, s << 4, true, false);
				}
				for (int spot = 7; spot < 13; spot++)
				{
					this.createCell(spot, s << 4, true, false);
				}
				// Every (x,y) in the 13x17 grid must be created exactly once, including slots
				// marked as blocked, because copy() and clearSelection() touch all 221 slots
				// without null checks.
				this.createCell(6, s << 4, false, true);
				for (int spot = 0; spot < 6; spot++)
				{
					this.createCell(spot, 1 + (s * 14), true, false);
				}
				for (int spot = 8; spot < 13; spot++)
				{
					this.createCell(spot, 1 + (s * 14), true, false);
				}
				this.createCell(6, 1 + (s * 14), false, true);
				this.createCell(7, 1 + (s * 14), false, true);
				for (int spot = 0; spot < 5; spot++)
				{
					this.createCell(spot, 2 + (s * 12), true, false);
				}
				for (int spot = 8; spot < 13; spot++)
				{
					this.createCell(spot, 2 + (s * 12), true, false);
				}
				for (int spot = 5; spot < 8; spot++)
				{
					this.createCell(spot, 2 + (s * 12), false, true);
				}
				for (int spot = 0; spot < 5; spot++)
				{
					this.createCell(spot, 3 + (s * 10), true, false);
				}
				for (int spot = 9; spot < 13; spot++)
				{
					this.createCell(spot, 3 + (s * 10), true, false);
				}
				for (int spot = 5; spot < 9; spot++)
				{
					this.createCell(spot, 3 + (s * 10), false, true);
				}
				// Rows 4 and 12 are the widest: all 13 columns are playable, with 4 triangle holes
				// at each end and 5 central holes between them.
				for (int spot = 0; spot < 4; spot++)
				{
					this.createCell(spot, 4 + (s << 3), false, true);
				}
				for (int spot = 4; spot < 9; spot++)
				{
					this.createCell(spot, 4 + (s << 3), false, false);
				}
				for (int spot = 9; spot < 13; spot++)
				{
					this.createCell(spot, 4 + (s << 3), false, true);
				}
				this.createCell(0, 5 + (s * 6), true, false);
				for (int spot = 1; spot < 4; spot++)
				{
					this.createCell(spot, 5 + (s * 6), false, true);
				}
				for (int spot = 4; spot < 10; spot++)
				{
					this.createCell(spot, 5 + (s * 6), false, false);
				}
				for (int spot = 10; spot < 13; spot++)
				{
					this.createCell(spot, 5 + (s * 6), false, true);
				}
				this.createCell(0, 6 + (s << 2), true, false);
				this.createCell(12, 6 + (s << 2), true, false);
				for (int spot = 1; spot < 3; spot++)
				{
					this.createCell(spot, 6 + (s << 2), false, true);
				}
				for (int spot = 3; spot < 10; spot++)
				{
					this.createCell(spot, 6 + (s << 2), false, false);
				}
				for (int spot = 10; spot < 12; spot++)
				{
					this.createCell(spot, 6 + (s << 2), false, true);
				}
				// Rows 7 and 9 hold the innermost hole of each side triangle, at columns 2 and 11,
				// with eight central holes between them.
				this.createCell(0, 7 + (s << 1), true, false);
				this.createCell(1, 7 + (s << 1), true, false);
				this.createCell(2, 7 + (s << 1), false, true);
				for (int spot = 3; spot < 11; spot++)
				{
					this.createCell(spot, 7 + (s << 1), false, false);
				}
				this.createCell(11, 7 + (s << 1), false, true);
				this.createCell(12, 7 + (s << 1), true, false);
			}
			// Row 8 has no triangle holes; columns 2 to 10 form the hexagon's widest row of nine.
			this.createCell(0, 8, true, false);
			this.createCell(1, 8, true, false);
			this.createCell(11, 8, true, false);
			this.createCell(12, 8, true, false);
			for (int s = 2; s < 11; s++)
			{
				this.createCell(s, 8, false, false);
			}

			// Each triangle hole gets two used entries. Entry k runs 0, 1, 2, 3 inward from the
			// tip across the triangle that HOME_COORDS row k lists. Across the opposite triangle
			// it runs 14, 16, 18, 20 and reaches 20 at mapx/mapy tip k. For example, entry 1 is 0
			// at (6,0) and 20 at (6,16).
			this.cells[6][0].setDistances(0, 0, 0, 20, 0, 0);
			this.cells[6][1].setDistances(1, 0, 0, 18, 0, 0);
			this.cells[7][1].setDistances(1, 0, 0, 18, 0, 0);
			this.cells[5][2].setDistances(2, 0, 0, 16, 0, 0);
			this.cells[6][2].setDistances(2, 0, 0, 16, 0, 0);
			this.cells[7][2].setDistances(2, 0, 0, 16, 0, 0);
			this.cells[5][3].setDistances(3, 0, 0, 14, 0, 0);
			this.cells[6][3].setDistances(3, 0, 0, 14, 0, 0);
			this.cells[7][3].setDistances(3, 0, 0, 14, 0, 0);
			this.cells[8][3].setDistances(3, 0, 0, 14, 0, 0);
			this.cells[12][4].setDistances(0, 0, 0, 0, 20, 0);
			this.cells[11][4].setDistances(0, 1, 0, 0, 18, 0);
			this.cells[12][5].setDistances(0, 1, 0, 0, 18, 0);
			this.cells[10][4].setDistances(0, 2, 0, 0, 16, 0);
			this.cells[11][5].setDistances(0, 2, 0, 0, 16, 0);
			this.cells[11][6].setDistances(0, 2, 0, 0, 16, 0);
			this.cells[9][4].setDistances(0, 3, 0, 0, 14, 0);
			this.cells[10][5].setDistances(0, 3, 0, 0, 14, 0);
			this.cells[10][6].setDistances(0, 3, 0, 0, 14, 0);
			this.cells[11][7].setDistances(0, 3, 0, 0, 14, 0);
			this.cells[12][12].setDistances(0, 0, 0, 0, 0, 20);
			this.cells[11][12].setDistances(0, 0, 1, 0, 0, 18);
			this.cells[12][11].setDistances(0, 0, 1, 0, 0, 18);
			this.cells[11][10].setDistances(0, 0, 2, 0, 0, 16);
			this.cells[11][11].setDistances(0, 0, 2, 0, 0, 16);
			this.cells[10][12].setDistances(0, 0, 2, 0, 0, 16);
			this.cells[11][9].setDistances(0, 0, 3, 0, 0, 14);
			this.cells[10][10].setDistances(0, 0, 3, 0, 0, 14);
			this.cells[10][11].setDistances(0, 0, 3, 0, 0, 14);
			this.cells[9][12].setDistances(0, 0, 3, 0, 0, 14);
			this.cells[6][16].setDistances(20, 0, 0, 0, 0, 0);
			this.cells[6][15].setDistances(18, 0, 0, 1, 0, 0);
			this.cells[7][15].setDistances(18, 0, 0, 1, 0, 0);
			this.cells[5][14].setDistances(16, 0, 0, 2, 0, 0);
			this.cells[6][14].setDistances(16, 0, 0, 2, 0, 0);
			this.cells[7][14].setDistances(16, 0, 0, 2, 0, 0);
			this.cells[5][13].setDistances(14, 0, 0, 3, 0, 0);
			this.cells[6][13].setDistances(14, 0, 0, 3, 0, 0);
			this.cells[7][13].setDistances(14, 0, 0, 3, 0, 0);
			this.cells[8][13].setDistances(14, 0, 0, 3, 0, 0);
			this.cells[0][12].setDistances(0, 20, 0, 0, 0, 0);
			this.cells[1][12].setDistances(0, 18, 0, 0, 1, 0);
			this.cells[1][11].setDistances(0, 18, 0, 0, 1, 0);
			this.cells[2][12].setDistances(0, 16, 0, 0, 2, 0);
			this.cells[2][11].setDistances(0, 16, 0, 0, 2, 0);
			this.cells[1][10].setDistances(0, 16, 0, 0, 2, 0);
			this.cells[3][12].setDistances(0, 14, 0, 0, 3, 0);
			this.cells[3][11].setDistances(0, 14, 0, 0, 3, 0);
			this.cells[2][10].setDistances(0, 14, 0, 0, 3, 0);
			this.cells[2][9].setDistances(0, 14, 0, 0, 3, 0);
			this.cells[0][4].setDistances(0, 0, 20, 0, 0, 0);
			this.cells[1][4].setDistances(0, 0, 18, 0, 0, 1);
			this.cells[1][5].setDistances(0, 0, 18, 0, 0, 1);
			this.cells[2][4].setDistances(0, 0, 16, 0, 0, 2);
			this.cells[2][5].setDistances(0, 0, 16, 0, 0, 2);
			this.cells[1][6].setDistances(0, 0, 16, 0, 0, 2);
			this.cells[3][4].setDistances(0, 0, 14, 0, 0, 3);
			this.cells[3][5].setDistances(0, 0, 14, 0, 0, 3);
			this.cells[2][6].setDistances(0, 0, 14, 0, 0, 3);
			this.cells[2][7].setDistances(0, 0, 14, 0, 0, 3);
			
			// These follow the same pattern as setDistances, except that the opposite-triangle
			// entries run 13, 14, 15, 16 instead of 14 to 20. The first setTargets values of the
			// ten holes in rows 0 to 3 add up to 0+1+1+2+2+2+3+3+3+3 = 20.
			this.cells[6][0].setTargets(0, 0, 0, 16, 0, 0);
			this.cells[6][1].setTargets(1, 0, 0, 15, 0, 0);
			this.cells[7][1].setTargets(1, 0, 0, 15, 0, 0);
			this.cells[5][2].setTargets(2, 0, 0, 14, 0, 0);
			this.cells[6][2].setTargets(2, 0, 0, 14, 0, 0);
			this.cells[7][2].setTargets(2, 0, 0, 14, 0, 0);
			this.cells[5][3].setTargets(3, 0, 0, 13, 0, 0);
			this.cells[6][3].setTargets(3, 0, 0, 13, 0, 0);
			this.cells[7][3].setTargets(3, 0, 0, 13, 0, 0);
			this.cells[8][3].setTargets(3, 0, 0, 13, 0, 0);
			this.cells[12][4].setTargets(0, 0, 0, 0, 16, 0);
			this.cells[11][4].setTargets(0, 1, 0, 0, 15, 0);
			this.cells[12][5].setTargets(0, 1, 0, 0, 15, 0);
			this.cells[10][4].setTargets(0, 2, 0, 0, 14, 0);
			this.cells[11][5].setTargets(0, 2, 0, 0, 14, 0);
			this.cells[11][6].setTargets(0, 2, 0, 0, 14, 0);
			this.cells[9][4].setTargets(0, 3, 0, 0, 13, 0);
			this.cells[10][5].setTargets(0, 3, 0, 0, 13, 0);
			this.cells[10][6].setTargets(0, 3, 0, 0, 13, 0);
			this.cells[11][7].setTargets(0, 3, 0, 0, 13, 0);
			this.cells[12][12].setTargets(0, 0, 0, 0, 0, 16);
			this.cells[11][12].setTargets(0, 0, 1, 0, 0, 15);
			this.cells[12][11].setTargets(0, 0, 1, 0, 0, 15);
			this.cells[11][10].setTargets(0, 0, 2, 0, 0, 14);
			this.cells[11][11].setTargets(0, 0, 2, 0, 0, 14);
			this.cells[10][12].setTargets(0, 0, 2, 0, 0, 14);
			this.cells[11][9].setTargets(0, 0, 3, 0, 0, 13);
			this.cells[10][10].setTargets(0, 0, 3, 0, 0, 13);
			this.cells[10][11].setTargets(0, 0, 3, 0, 0, 13);
			this.cells[9][12].setTargets(0, 0, 3, 0, 0, 13);
			this.cells[6][16].setTargets(16, 0, 0, 0, 0, 0);
			this.cells[6][15].setTargets(15, 0, 0, 1, 0, 0);
			this.cells[7][15].setTargets(15, 0, 0, 1, 0, 0);
			this.cells[5][14].setTargets(14, 0, 0, 2, 0, 0);
			this.cells[6][14].setTargets(14, 0, 0, 2, 0, 0);
			this.cells[7][14].setTargets(14, 0, 0, 2, 0, 0);
			this.cells[5][13].setTargets(13, 0, 0, 3, 0, 0);
			this.cells[6][13].setTargets(13, 0, 0, 3, 0, 0);
			this.cells[7][13].setTargets(13, 0, 0, 3, 0, 0);
			this.cells[8][13].setTargets(13, 0, 0, 3, 0, 0);
			this.cells[0][12].setTargets(0, 16, 0, 0, 0, 0);
			this.cells[1][12].setTargets(0, 15, 0, 0, 1, 0);
			this.cells[1][11].setTargets(0, 15, 0, 0, 1, 0);
			this.cells[2][12].setTargets(0, 14, 0, 0, 2, 0);
			this.cells[2][11].setTargets(0, 14, 0, 0, 2, 0);
			this.cells[1][10].setTargets(0, 14, 0, 0, 2, 0);
			this.cells[3][12].setTargets(0, 13, 0, 0, 3, 0);
			this.cells[3][11].setTargets(0, 13, 0, 0, 3, 0);
			this.cells[2][10].setTargets(0, 13, 0, 0, 3, 0);
			this.cells[2][9].setTargets(0, 13, 0, 0, 3, 0);
			this.cells[0][4].setTargets(0, 0, 16, 0, 0, 0);
			this.cells[1][4].setTargets(0, 0, 15, 0, 0, 1);
			this.cells[1][5].setTargets(0, 0, 15, 0, 0, 1);
			this.cells[2][4].setTargets(0, 0, 14, 0, 0, 2);
			this.cells[2][5].setTargets(0, 0, 14, 0, 0, 2);
			this.cells[1][6].setTargets(0, 0, 14, 0, 0, 2);
			this.cells[3][4].setTargets(0, 0, 13, 0, 0, 3);
			this.cells[3][5].setTargets(0, 0, 13, 0, 0, 3);
			this.cells[2][6].setTargets(0, 0, 13, 0, 0, 3);
			this.cells[2][7].setTargets(0, 0, 13, 0, 0, 3);
			// In the central hexagon, as in the top and bottom triangles, the first target equals
			// the row and the fourth equals 16 minus the row: (4,4) gives 4 and 12, and the centre
			// (6,8) gives 8 in all six entries. Side-triangle holes carry 0 in both of those
			// entries.
			this.cells[4][4].setTargets(4, 8, 12, 12, 8, 4);
			this.cells[5][4].setTargets(4, 7, 11, 12, 9, 5);
			this.cells[6][4].setTargets(4, 6, 10, 12, 10, 6);
			this.cells[7][4].setTargets(4, 5, 9, 12, 11, 7);
			this.cells[8][4].setTargets(4, 4, 8, 12, 12, 8);
			this.cells[4][5].setTargets(5, 9, 12, 11, 7, 4);
			this.cells[5][5].setTargets(5, 8, 11, 11, 8, 5);
			this.cells[6][5].setTargets(5, 7, 10, 11, 9, 6);
			this.cells[7][5].setTargets(5, 6, 9, 11, 10, 7);
			this.cells[8][5].setTargets(5, 5, 8, 11, 11, 8);
			this.cells[9][5].setTargets(5, 4, 7, 11, 12, 9);
			this.cells[3][6].setTargets(6, 10, 12, 10, 6, 4);
			this.cells[4][6].setTargets(6, 9, 11, 10, 7, 5);
			this.cells[5][6].setTargets(6, 8, 10, 10, 8, 6);
			this.cells[6][6].setTargets(6, 7, 9, 10, 9, 7);
			this.cells[7][6].setTargets(6, 6, 8, 10, 10, 8);
			this.cells[8][6].setTargets(6, 5, 7, 10, 11, 9);
			this.cells[9][6].setTargets(6, 4, 6, 10, 12, 10);
			this.cells[3][7].setTargets(7, 11, 12, 9, 5, 4);
			this.cells[4][7].setTargets(7, 10, 11, 9, 6, 5);
			this.cells[5][7].setTargets(7, 9, 10, 9, 7, 6);
			this.cells[6][7].setTargets(7, 8, 9, 9, 8, 7);
			this.cells[7][7].setTargets(7, 7, 8, 9, 9, 8);
			this.cells[8][7].setTargets(7, 6, 7, 9, 10, 9);
			this.cells[9][7].setTargets(7, 5, 6, 9, 11, 10);
			this.cells[10][7].setTargets(7, 4, 5, 9, 12, 11);
			this.cells[2][8].setTargets(8, 12, 12, 8, 4, 4);
			this.cells[3][8].setTargets(8, 11, 11, 8, 5, 5);
			this.cells[4][8].setTargets(8, 10, 10, 8, 6, 6);
			this.cells[5][8].setTargets(8, 9, 9, 8, 7, 7);
			this.cells[6][8].setTargets(8, 8, 8, 8, 8, 8);
			this.cells[7][8].setTargets(8, 7, 7, 8, 9, 9);
			this.cells[8][8].setTargets(8, 6, 6, 8, 10, 10);
			this.cells[9][8].setTargets(8, 5, 5, 8, 11, 11);
			this.cells[10][8].setTargets(8, 4, 4, 8, 12, 12);
			this.cells[3][9].setTargets(9, 12, 11, 7, 4, 5);
			this.cells[4][9].setTargets(9, 11, 10, 7, 5, 6);
			this.cells[5][9].setTargets(9, 10, 9, 7, 6, 7);
			this.cells[6][9].setTargets(9, 9, 8, 7, 7, 8);
			this.cells[7][9].setTargets(9, 8, 7, 7, 8, 9);
			this.cells[8][9].setTargets(9, 7, 6, 7, 9, 10);
			this.cells[9][9].setTargets(9, 6, 5, 7, 10, 11);
			this.cells[10][9].setTargets(9, 5, 4, 7, 11, 12);
			this.cells[3][10].setTargets(10, 12, 10, 6, 4, 6);
			this.cells[4][10].setTargets(10, 11, 9, 6, 5, 7);
			this.cells[5][10].setTargets(10, 10, 8, 6, 6, 8);
			this.cells[6][10].setTargets(10, 9, 7, 6, 7, 9);
			this.cells[7][10].setTargets(10, 8, 6, 6, 8, 10);
			this.cells[8][10].setTargets(10, 7, 5, 6, 9, 11);
			this.cells[9][10].setTargets(10, 6, 4, 6, 10, 12);
			this.cells[4][11].setTargets(11, 12, 9, 5, 4, 7);
			this.cells[5][11].setTargets(11, 11, 8, 5, 5, 8);
			this.cells[6][11].setTargets(11, 10, 7, 5, 6, 9);
			this.cells[7][11].setTargets(11, 9, 6, 5, 7, 10);
			this.cells[8][11].setTargets(11, 8, 5, 5, 8, 11);
			this.cells[9][11].setTargets(11, 7, 4, 5, 9, 12);
			this.cells[4][12].setTargets(12, 12, 8, 4, 4, 8);
			this.cells[5][12].setTargets(12, 11, 7, 4, 5, 9);
			this.cells[6][12].setTargets(12, 10, 6, 4, 6, 10);
			this.cells[7][12].setTargets(12, 9, 5, 4, 7, 11);
			this.cells[8][12].setTargets(12, 8, 4, 4, 8, 12);
			
			// Central distances match the targets near the centre but differ toward the hexagon's
			// edges. For example, (4,4) has targets 4,8,12,12,8,4 but distances 4,12,12,12,12,4.
			this.cells[4][4].setDistances(4, 12, 12, 12, 12, 4);
			this.cells[5][4].setDistances(4, 10, 12, 12, 12, 6);
			this.cells[6][4].setDistances(4, 8, 12, 12, 12, 8);
			this.cells[7][4].setDistances(4, 6, 12, 12, 12, 10);
			this.cells[8][4].setDistances(4, 4, 12, 12, 12, 12);
			this.cells[4][5].setDistances(6, 12, 12, 12, 10, 4);
			this.cells[5][5].setDistances(5, 10, 11, 11, 10, 5);
			this.cells[6][5].setDistances(5, 8, 10, 11, 10, 6);
			this.cells[7][5].setDistances(5, 6, 10, 11, 10, 8);
			this.cells[8][5].setDistances(5, 5, 10, 11, 11, 10);
			this.cells[9][5].setDistances(6, 4, 10, 12, 12, 12);
			this.cells[3][6].setDistances(8, 12, 12, 12, 8, 4);
			this.cells[4][6].setDistances(6, 10, 11, 10, 8, 5);
			this.cells[5][6].setDistances(6, 8, 10, 10, 8, 6);
			this.cells[6][6].setDistances(6, 7, 9, 10, 9, 7);
			this.cells[7][6].setDistances(6, 6, 8, 10, 10, 8);
			this.cells[8][6].setDistances(6, 5, 8, 10, 11, 10);
			this.cells[9][6].setDistances(8, 6, 6, 12, 12, 12);
			this.cells[3][7].setDistances(10, 12, 12, 12, 6, 4);
			this.cells[4][7].setDistances(8, 10, 11, 10, 6, 5);
			this.cells[5][7].setDistances(7, 9, 10, 9, 7, 6);
			this.cells[6][7].setDistances(7, 8, 9, 9, 8, 7);
			this.cells[7][7].setDistances(7, 7, 8, 9, 9, 8);
			this.cells[8][7].setDistances(7, 6, 7, 9, 10, 9);
			this.cells[9][7].setDistances(8, 5, 6, 10, 11, 10);
			this.cells[10][7].setDistances(10, 4, 6, 12, 12, 12);
			this.cells[2][8].setDistances(12, 12, 12, 12, 4, 4);
			this.cells[3][8].setDistances(10, 11, 11, 10, 5, 5);
			this.cells[4][8].setDistances(8, 10, 10, 8, 6, 6);
			this.cells[5][8].setDistances(8, 9, 9, 8, 7, 7);
			this.cells[6][8].setDistances(8, 8, 8, 8, 8, 8);
			this.cells[7][8].setDistances(8, 7, 7, 8, 9, 9);
			this.cells[8][8].setDistances(8, 6, 6, 8, 10, 10);
			this.cells[9][8].setDistances(10, 5, 5, 10, 11, 11);
			this.cells[10][8].setDistances(12, 4, 4, 12, 12, 12);
			this.cells[3][9].setDistances(11, 12, 12, 9, 4, 6);
			this.cells[4][9].setDistances(10, 11, 10, 8, 5, 6);
			this.cells[5][9].setDistances(9, 10, 9, 7, 6, 7);
			this.cells[6][9].setDistances(9, 9, 8, 7, 7, 8);
			this.cells[7][9].setDistances(9, 8, 7, 7, 8, 9);
			this.cells[8][9].setDistances(9, 7, 6, 7, 9, 10);
			this.cells[9][9].setDistances(10, 6, 5, 8, 10, 11);
			this.cells[10][9].setDistances(11, 6, 4, 9, 12, 12);
			this.cells[3][10].setDistances(12, 12, 12, 8, 4, 8);
			this.cells[4][10].setDistances(10, 11, 10, 6, 5, 8);
			this.cells[5][10].setDistances(10, 10, 8, 6, 6, 8);
			this.cells[6][10].setDistances(10, 9, 7, 6, 7, 9);
			this.cells[7][10].setDistances(10, 8, 6, 6, 8, 10);
			this.cells[8][10].setDistances(10, 8, 5, 6, 10, 11);
			this.cells[9][10].setDistances(12, 8, 4, 8, 12, 12);
			this.cells[4][11].setDistances(12, 12, 12, 6, 4, 10);
			this.cells[5][11].setDistances(11, 11, 10, 5, 5, 10);
			this.cells[6][11].setDistances(11, 10, 8, 5, 6, 10);
			this.cells[7][11].setDistances(11, 10, 6, 5, 8, 10);
			this.cells[8][11].setDistances(11, 10, 5, 5, 10, 11);
			this.cells[9][11].setDistances(12, 10, 4, 6, 12, 12);
			this.cells[4][12].setDistances(12, 12, 12, 4, 4, 12);
			this.cells[5][12].setDistances(12, 12, 10, 4, 6, 12);
			this.cells[6][12].setDistances(12, 12, 8, 4, 8, 12);
			this.cells[7][12].setDistances(12, 12, 6, 4, 10, 12);
			this.cells[8][12].setDistances(12, 12, 4, 4, 12, 12);
			
			pegCount = 0;
			
			int pc;
			// Two players take opposite corners 1 and 4, three players take alternating corners 1,
			// 3 and 5, four players take 1, 4, 3 and 6, and five or six players take corners in
			// order. Any other count places no pegs and leaves every pegs entry null.
			if ((pc = this.config.playerCount) == 2)
			{
				this.placePegs(1, 1);
				this.placePegs(2, 4);
			}
			else if (pc == 3)
			{
				this.placePegs(1, 1);
				this.placePegs(2, 3);
				this.placePegs(3, 5);
			}
			else if (pc == 4)
			{
				this.placePegs(1, 1);
				this.placePegs(2, 4);
				this.placePegs(3, 3);
				this.placePegs(4, 6);
			}
			else if (pc == 5)
			{
				this.placePegs(1, 1);
				this.placePegs(2, 2);
				this.placePegs(3, 3);
				this.placePegs(4, 4);
				this.placePegs(5, 5);
			}
			else if (pc == 6)
			{
				this.placePegs(1, 1);
				this.placePegs(2, 2);
				this.placePegs(3, 3);
				this.placePegs(4, 4);
				this.placePegs(5, 5);
				this.placePegs(6, 6);
			}
		}
	}

	/**
	 * Also links the hole back to this board. A second call for the same slot replaces the earlier
	 * Hole.
	 */
	private void createCell(int x, int y, boolean blocked, boolean checkGoal)
	{
		this.cells[x][y] = new Hole(x, y, blocked, checkGoal);
		this.cells[x][y].board = this;
	}

	/**
	 * Puts ten pegs for player (numbered from 1) on triangle psn (1 to 6), whose slots come from
	 * HOME_COORDS[psn].
	 */
	private void placePegs(int player, int psn)
	{
		// Indexed by psn, these give the tip of the triangle opposite psn; index 0 is unused. For
		// psn 1 (rows 0 to 3) the tip is cells[6][16].
		int[] mapx = { -1, 6, 0, 0, 6, 12, 12 };
		int[] mapy = { -1, 16, 12, 4, 0, 4, 12 };
		Marble p;
		for (int x, y, i = 0; i < 10; i++)
		{
			// Each HOME_COORDS row stores ten (x, y) pairs back to back, so i<<1 picks x and
			// (i<<1)+1 picks y. For example, i = 3 in row 1 reads entries 6 and 7, which give
			// (5,2).
			x = Board.HOME_COORDS[psn][i << 1];
			y = Board.HOME_COORDS[psn][(i << 1) + 1];
			int endx = mapx[psn];
			int endy = mapy[psn];

			p = new Marble(i, player, psn, this.cells[x][y]);
			p.hole = this.cells[endx][endy];
			this.cells[x][y].marble = p;
			// The peg takes the next free index, keeping each player's block contiguous.
			this.pegs[this.pegCount] = p;
			this.pegCount++;
		}
		// Records the triangle on the player's entry, indexed from 0.
		this.config.players[player - 1].corner = psn;
	}

	/**
	 * Slots are rebuilt first, so that each peg can then be placed into the new board's own hole.
	 * Peg i of this board becomes peg i of the copy, which keeps every player's index block
	 * intact.
	 */
	public final Board copy()
	{
		Board cb = new Board(this.config, false);
		Hole currCell;
		Marble p;
		for (int x = 0; x < 13; x++)
		{
			for (int y = 0; y < 17; y++)
			{
				currCell = this.cells[x][y];
				cb.cells[x][y] = currCell.withBoard(cb);
			}
		}
		int size = this.pegs.length;

		for (int i = 0; i < size; i++)
		{
			p = this.pegs[i];
			// Looks the peg's current hole up by coordinates in the new board, so the copied peg
			// is bound to cb's slot rather than this board's.
			currCell = cb.cellAt(p.home.column, p.home.row);
			currCell.marble = p.copyFor(currCell);
			cb.pegs[i] = currCell.marble;
		}
		return cb;
	}

	/**
	 * Scans all 221 slots, so every slot must be non-null. The ternary skips empty slots, and only
	 * holes whose marble is selected get setSelected(false).
	 */
	public final void clearSelection()
	{
		for (int y = 0; y < 17; y++)
		{
			for (int x = 0; x < 13; x++)
			{
				if (this.cells[x][y].marble != null ? this.cells[x][y].marble.selected : false)
				{
					this.cells[x][y].setSelected(false);
				}
			}
		}
	}

	/**
	 * Returns null outside the 13 by 17 grid. Inside it, the slot is returned even if it is off
	 * the star.
	 */
	public final Hole cellAt(int xpos, int ypos)
	{
		if ((xpos < 0) || (xpos >= 13) || (ypos < 0) || (ypos >= 17))
		{
			return null;
		}
		return this.cells[xpos][ypos];
	}

	/**
	 * start must hold a marble, or the second line throws NullPointerException. Whatever end held
	 * is replaced without a check. Updating the marble's home keeps pegs-based lookups pointing at
	 * the new hole.
	 */
	public static void movePeg(Hole start, Hole end)
	{
		end.marble = start.marble;
		start.marble.home = end;
		start.marble = null;
	}

	/**
	 * Each int must come from encodeMove; the moves are played in list order.
	 */
	public final void applyMoves(IntBuffer moves)
	{
		int size = moves.size;
		for (int i = 0; i < size; i++)
		{
			int move = moves.getAt(i);
			Hole start = this.decodeCell(move, 0);
			Hole end = this.decodeCell(move, 1);
			Board.movePeg(start, end);
		}
	}

	/**
	 * Swapping decodeCell's 0 and 1 moves each peg back, and the reverse order matters. For
	 * example, after A to B then B to C, undoing C to B before B to A works. In forward order, the
	 * first undo would take from the empty hole B, and movePeg would throw.
	 */
	public final void undoMoves(IntBuffer moves)
	{
		int size;
		for (int i = (size = moves.size) - 1; i >= 0; i--)
		{ // loop backwards through list
			int move = moves.getAt(i);
			Hole start = this.decodeCell(move, 1);
			Hole end = this.decodeCell(move, 0);
			Board.movePeg(start, end);
		}
	}

	/**
	 * Clears moves and refills it with one player's moves, best gain first. depth is passed to
	 * Hole.evaluate only when choosing moves. With includeBadMoves true every target of every peg
	 * is kept; otherwise two moves per peg with targets are kept.
	 */
	public final void generateMoves(int player, int depth,
			boolean includeBadMoves, IntBuffer moves)
	{
		moves.reset();
		// The player's first peg supplies the type for all ten pegs.
		int type = this.pegs[(player - 1) * 10].type;
		// Types 1 to 6 map to 4, 5, 6, 1, 2 and 3, the opposite corner. The special case turns 3
		// into 6 rather than 0.
		int forward = type == 3 ? 6 : (type + 3) % 6;

		int max = (player - 1) * 10;
		// Reset for each peg, so it only ever holds the current peg's moves.
		IntBuffer tmp = new IntBuffer(16, 50);
		for (int index = max; index < max + 10; index++)
		{
			Hole start = this.pegs[index].home;
			tmp.reset();
			Vector targets = new Vector();
			start.collectMoves(targets);
			// A peg with no targets contributes nothing.
			if (targets.size() != 0)
			{
				if (includeBadMoves)
				{
					for (int i = 0; i < targets.size(); i++)
						tmp.add(encodeMove(start, (Hole) targets.elementAt(i)));
				}
				else
				{
					// keep only the two moves with the largest gain
					Hole bestStart = start;
					// Both slots start at the first target, so a peg with a single target adds
					// that same move twice; while they match, any other target is the runner-up.
					Hole bestEnd = (Hole) targets.elementAt(0);
					Hole nextStart = start;
					Hole nextEnd = (Hole) targets.elementAt(0);
					for (int i = 0; i < targets.size(); i++)
					{
						Hole end = (Hole) targets.elementAt(i);
						// The gain is start's value minus end's, so an end with a lower evaluate
						// score makes a better move.
						int move = start.evaluate(forward, player, depth) - end.evaluate(forward, player, depth);
						if (move > bestStart.evaluate(forward, player, depth) - bestEnd.evaluate(forward, player, depth))
						{
							nextStart = bestStart;
							nextEnd = bestEnd;
							bestStart = start;
							bestEnd = end;
						}
						else if (nextEnd == bestEnd || move > nextStart.evaluate(forward, player, depth) - nextEnd.evaluate(forward, player, depth))
						{
							// For example, gains 3, 5, 4 leave best at the 5 and next at the 4.
							// The 3 is taken as next, the 5 pushes it aside, and the 4 beats the
							// 3.
							nextStart = start;
							nextEnd = end;
						}
					}
					// The runner-up is added before the best move; sortMoves puts them in order
					// afterwards.
					tmp.add(encodeMove(nextStart, nextEnd));
					tmp.add(encodeMove(bestStart, bestEnd));
				}
			}
			// In this branch tmp holds at most two entries, so both are copied.
			if (!includeBadMoves)
			{
				if (tmp.size > 0)
					moves.add(tmp.getAt(0));
				if (tmp.size > 1)
					moves.add(tmp.getAt(1));
			}
			else
				for (int i = 0; i < tmp.size; i++)
					moves.add(tmp.getAt(i));
		}
		// Sorts the whole list by gain computed at depth 0. An empty list gives j = -1, and the
		// sort does nothing.
		sortMoves(player, moves, 0, moves.size - 1, forward);
	}

	/**
	 * Quicksort on moves[i..j] that puts larger gains first. It recurses into the left part and
	 * loops on the right part. Gains are recomputed on every comparison.
	 */
	private void sortMoves(int player, IntBuffer moves, int i, int j, int forward)
	{
		while (j > i)
		{
			// The middle element is the pivot, and its gain is computed once per pass.
			int x = moves.getAt((i + j) / 2);
			int sx = decodeCell(x, 0).evaluate(forward, player, 0) - decodeCell(x, 1).evaluate(forward, player, 0);
			int l = i;
			int r = j;
			while (l <= r)
			{
				// The bounds l < j and r > i stop each scan at the edge of the range.
				while (l < j)
				{
					int val = moves.getAt(l);
					if (!(decodeCell(val, 0).evaluate(forward, player, 0) - decodeCell(val, 1).evaluate(forward, player, 0) > sx))
						break;
					l++;
				}
				while (r > i)
				{
					int val = moves.getAt(r);
					if (!(decodeCell(val, 0).evaluate(forward, player, 0) - decodeCell(val, 1).evaluate(forward, player, 0) < sx))
						break;
					r--;
				}
				// Swaps an out-of-place pair and steps both cursors past it.
				if (l <= r)
				{
					int value = moves.getAt(l);
					moves.setAt(moves.getAt(r), l);
					moves.setAt(value, r);
					l++;
					r--;
				}
			}
			// For example, gains 1, 3, 2 first become 3, 1, 2 around pivot 3, then the right part
			// 1, 2 becomes 2, 1, giving 3, 2, 1.
			if (i < r)
				sortMoves(player, moves, i, r, forward);
			if (l < j)
				i = l;
			else
				return;
		}
	}

	/**
	 * Returns true as soon as any one player has all ten pegs reporting isInGoal. It returns false
	 * when playerCount is 0.
	 */
	public final boolean hasWinner()
	{
		for (int s = 1; s <= this.config.playerCount; s++)
		{
			int max = (s - 1) * 10;
			boolean winner = true;
			for (int i = max; i < max + 10; i++)
			{
				if (!this.pegs[i].isInGoal())
				{
					winner = false;
					break;
				}
			}
			if (winner)
				return true;
		}
		return false;
	}

	/**
	 * For player s (counted from 0), sums evaluate over the holes of its ten pegs and stores 300
	 * minus that sum. A lower total therefore gives a higher score.
	 */
	public final int[] computeScores(int depth)
	{
		for (int s = 0; s < this.config.playerCount; s++)
		{
			int max = s * 10;
			int sum = 0;
			for (int i = max; i < max + 10; i++)
			{
				Marble p = this.pegs[i];
				// The direction is derived per peg, with the same mapping as in generateMoves.
				sum += p.type == 3 ? p.home.evaluate(6, p.player, depth) : p.home.evaluate((p.type + 3) % 6, p.player, depth);
			}
			int dist = 300 - sum;
			this.scores[s] = dist;
		}
		return this.scores;
	}

	/**
	 * Sums the targets of the ten pegs of player px (counted from 0), pegs[px*10] on, and
	 * returns that sum minus 20.
	 */
	public final int computeProgress(int px)
	{
		int sum = 0;
		// Starting at (px-1)*10 and reading index i+10 covers pegs[px*10] to pegs[px*10+9]. The
		// subtracted 20 equals the first-target sum of the ten holes in rows 0 to 3.
		int size = (px - 1) * 10;
		for (int i = size; i < size + 10; i++)
			sum += this.pegs[i + 10].home.getTarget(this.pegs[i + 10].type);
		return sum - 20;
	}

	/**
	 * Packs one byte each for start column, start row, end column and end row. For example, (6,0)
	 * to (6,1) gives 6<<24 plus 6<<8 plus 1, which is 100664833.
	 */
	public static int encodeMove(Hole start, Hole end)
	{
		return (start.column << 24) | (start.row << 16) | (end.column << 8) | end.row;
	}

	public final Hole decodeCell(int key, int end)
	{
		// The unsigned shift reads the top byte without sign extension. Any end other than 0
		// selects the destination.
		int x = end == 0 ? key >>> 24 : (key >> 8) & 255;
		int y = end == 0 ? (key >> 16) & 255 : key & 255;
		return this.cellAt(x, y);
	}

	/**
	 * Row 0 is unused. Rows 1 to 6 list the ten holes of the top triangle, the right triangles at
	 * rows 4 to 7 and 9 to 12, the bottom triangle, and the left triangles at rows 9 to 12 and 4
	 * to 7.
	 */
	private static final int[][] HOME_COORDS = { { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 6, 0, 6, 1, 7, 1, 5, 2, 6, 2, 7, 2, 5, 3, 6, 3, 7, 3, 8, 3 }, { 10,
					4, 11, 4, 12, 4, 9, 4, 10, 5, 11, 5, 12, 5, 10, 6, 11, 6, 11,
					7 }, { 10, 12, 11, 12, 12, 12, 9, 12, 10, 11, 11, 11, 12, 11,
					10, 10, 11, 10, 11, 9 }, { 7, 15, 5, 14, 6, 14, 7, 14, 5, 13,
					6, 13, 7, 13, 8, 13, 6, 16, 6, 15 }, { 0, 12, 1, 12, 2, 12,
					3, 12, 1, 11, 2, 11, 3, 11, 1, 10, 2, 10, 2, 9 }, { 0, 4, 1,
					4, 2, 4, 3, 4, 1, 5, 2, 5, 3, 5, 1, 6, 2, 6, 2, 7 } };
}
