/*
 * Holds a marble's owner, type, selection flag, current hole and home hole, plus twenty fixed
 * positions that the constructor chooses by type. Hole.isAccessibleTo calls occupies to decide
 * whether a reserved hole is open to this marble, and isInGoal compares home against one half of
 * the list.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

public final class Marble {
	public int player;
	public int type;
	public boolean selected;
	public Hole hole;
	public Hole home;

	/**
	 * Parallel arrays of twenty coordinates; copies made by copyFor share these arrays instead of
	 * duplicating them.
	 */
	private int[] columns;
	private int[] rows;

	/**
	 * Leaves the position arrays null; copyFor fills them in.
	 */
	public Marble() {
	}

	public Marble(int index, int player, int type, Hole home) {
		this.player = player;
		this.type = type;
		this.selected = false;
		this.home = home;
		this.columns = new int[20];
		this.rows = new int[20];

		// Types 1 and 4 list rows 0-3 and then rows 13-16; types 2 and 5, and every other type,
		// use two other pairs of groups, with entries 0-9 forming one group and 10-19 the other.
		if (type == 1 || type == 4) {
			setPosition(0, 6, 0);
			setPosition(1, 6, 1);
			setPosition(2, 7, 1);
			setPosition(3, 5, 2);
			setPosition(4, 6, 2);
			setPosition(5, 7, 2);
			setPosition(6, 5, 3);
			setPosition(7, 6, 3);
			setPosition(8, 7, 3);
			setPosition(9, 8, 3);
			setPosition(10, 6, 16);
			setPosition(11, 6, 15);
			setPosition(12, 7, 15);
			setPosition(13, 5, 14);
			setPosition(14, 6, 14);
			setPosition(15, 7, 14);
			setPosition(16, 5, 13);
			setPosition(17, 6, 13);
			setPosition(18, 7, 13);
			setPosition(19, 8, 13);
		} else if (type == 2 || type == 5) {
			setPosition(0, 10, 4);
			setPosition(1, 11, 4);
			setPosition(2, 12, 4);
			setPosition(3, 9, 4);
			setPosition(4, 10, 5);
			setPosition(5, 11, 5);
			setPosition(6, 12, 5);
			setPosition(7, 10, 6);
			setPosition(8, 11, 6);
			setPosition(9, 11, 7);
			setPosition(10, 0, 12);
			setPosition(11, 1, 12);
			setPosition(12, 2, 12);
			setPosition(13, 3, 12);
			setPosition(14, 1, 11);
			setPosition(15, 2, 11);
			setPosition(16, 3, 11);
			setPosition(17, 1, 10);
			setPosition(18, 2, 10);
			setPosition(19, 2, 9);
		} else {
			setPosition(0, 10, 12);
			setPosition(1, 11, 12);
			setPosition(2, 12, 12);
			setPosition(3, 9, 12);
			setPosition(4, 10, 11);
			setPosition(5, 11, 11);
			setPosition(6, 12, 11);
			setPosition(7, 10, 10);
			setPosition(8, 11, 10);
			setPosition(9, 11, 9);
			setPosition(10, 0, 4);
			setPosition(11, 1, 4);
			setPosition(12, 2, 4);
			setPosition(13, 3, 4);
			setPosition(14, 1, 5);
			setPosition(15, 2, 5);
			setPosition(16, 3, 5);
			setPosition(17, 1, 6);
			setPosition(18, 2, 6);
			setPosition(19, 2, 7);
		}
	}

	private void setPosition(int index, int col, int row) {
		this.columns[index] = col;
		this.rows[index] = row;
	}

	/**
	 * Requires this marble to sit in a hole and hole to have its board set; the copy's hole is the
	 * cell with the same coordinates on hole's board, and its home is hole itself.
	 */
	public final Marble copyFor(Hole hole) {
		Marble marble = new Marble();
		marble.player = this.player;
		marble.type = this.type;
		marble.selected = this.selected;
		marble.home = hole;
		marble.columns = this.columns;
		marble.rows = this.rows;
		marble.hole = hole.board.cellAt(this.hole.column, this.hole.row);
		return marble;
	}

	/**
	 * Types 1-3 search entries 10-19 and types 4-6 search entries 0-9; any other type leaves the
	 * range empty and returns false. It tests home's coordinates, not the current hole's.
	 */
	public final boolean isInGoal() {
		int start = 0;
		int end = 0;

		if (this.type == 1 || this.type == 2 || this.type == 3) {
			start = 10;
			end = 20;
		} else if (this.type == 4 || this.type == 5 || this.type == 6) {
			start = 0;
			end = 10;
		}

		for (int i = start; i < end; ++i) {
			if (this.columns[i] == this.home.column
					&& this.rows[i] == this.home.row) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans all twenty entries, so a position in either group counts.
	 */
	public final boolean occupies(int col, int row) {
		for (int i = 0; i < 20; ++i) {
			if (this.columns[i] == col && this.rows[i] == row) {
				return true;
			}
		}

		return false;
	}
}
