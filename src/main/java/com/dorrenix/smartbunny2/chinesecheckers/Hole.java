/*
 * Models one hole of a Chinese checkers grid and the move search that starts from it. Neighbours
 * come from column and row, with odd rows offset, and are looked up through board.cellAt, which
 * callers treat as null off the board. collectSteps lists single steps and single jumps for a
 * given marble. collectMoves adds chained jumps through the recursive collectJumps, and searchJump
 * finds the actual jump path to a chosen target. Holes are matched by coordinates, not identity,
 * so copies made by withBoard for another board count as the same position.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import java.util.Vector;

import unnamed.Frame;

public final class Hole {
	public int column;
	public int row;
	/**
	 * Null when the hole is empty; every occupancy test in the move search reads this field.
	 */
	public Marble marble;
	/**
	 * Blocked holes are never stepped, jumped or searched onto, whatever isAccessibleTo says.
	 */
	public boolean blocked;

	/**
	 * When set, the hole is reserved in isAccessibleTo, but unlike blocked it still admits a
	 * marble whose position list names it.
	 */
	private boolean checkGoal;
	/**
	 * Must be set before any neighbour method runs, since each one dereferences it; the public
	 * constructor leaves it null and withBoard sets it.
	 */
	public Board board;
	public Frame view;

	/**
	 * Indexed by corner minus one; shared with copies made by withBoard, so setDistances
	 * on either affects both.
	 */
	private int[] distances;
	/**
	 * Unlike distances, every hole and every withBoard copy gets its own zeroed array.
	 */
	private int[] targets;

	public Hole(int column, int row, boolean blocked, boolean checkGoal) {
		this(column, row, blocked, checkGoal, new int[6]);
	}

	private Hole(int column, int row, boolean blocked, boolean checkGoal,
			int[] distances) {
		this.blocked = blocked;
		this.checkGoal = checkGoal;
		this.column = column;
		this.row = row;
		this.marble = null;
		this.distances = distances;
		this.targets = new int[6];
	}

	public final void setSelected(boolean value) {
		if (this.marble != null) {
			this.marble.selected = value;
		}
	}

	/**
	 * Copies the coordinates and flags onto another board; marble and view stay null and targets
	 * start at zero, so marbles must be placed on the copy separately.
	 */
	public final Hole withBoard(Board board) {
		Hole h = new Hole(this.column, this.row, this.blocked, this.checkGoal,
				this.distances);
		h.board = board;
		return h;
	}

	/**
	 * Arguments follow corner order 1 to 6, matching the startIndex - 1 indexing in evaluate.
	 */
	public final void setDistances(int d1, int d2, int d3, int d4, int d5, int d6) {
		this.distances[0] = d1;
		this.distances[1] = d2;
		this.distances[2] = d3;
		this.distances[3] = d4;
		this.distances[4] = d5;
		this.distances[5] = d6;
	}

	/**
	 * Same corner order as setDistances; read back through getTarget.
	 */
	public final void setTargets(int t1, int t2, int t3, int t4, int t5, int t6) {
		this.targets[0] = t1;
		this.targets[1] = t2;
		this.targets[2] = t3;
		this.targets[3] = t4;
		this.targets[4] = t5;
		this.targets[5] = t6;
	}

	/**
	 * Scores this hole for a marble heading for corner startIndex (1 to 6); when moveNumber exceeds
	 * 18, distances of 7 and above map to a steeper table, e.g. 14 gives 50 and 15 gives 71.
	 */
	public final int evaluate(int startIndex, int playerType, int moveNumber) {
		// After move 18, distances from 7 upwards are replaced by a table that grows faster than
		// the raw distance, e.g. 7 gives 8 and 10 gives 20; distances below 7 fall through to the
		// ordinary score.
		if (moveNumber > 18) {
			if (this.distances[startIndex - 1] > 14) {
				return 56 + this.distances[startIndex - 1];
			}

			if (this.distances[startIndex - 1] == 14) {
				return 50;
			}

			if (this.distances[startIndex - 1] == 13) {
				return 41;
			}

			if (this.distances[startIndex - 1] == 12) {
				return 33;
			}

			if (this.distances[startIndex - 1] == 11) {
				return 26;
			}

			if (this.distances[startIndex - 1] == 10) {
				return 20;
			}

			if (this.distances[startIndex - 1] == 9) {
				return 15;
			}

			if (this.distances[startIndex - 1] == 8) {
				return 11;
			}

			if (this.distances[startIndex - 1] == 7) {
				return 8;
			}
		}

		// Ordinary score: the raw distance plus a bonus of at most 1, so distance 5 scores 5 or 6.
		int result = this.distances[startIndex - 1];
		int bonus = 0;
		Hole hole = this;

		// If no neighbour is occupied, the bonus is given unconditionally; otherwise only the
		// corner-specific check below can give it.
		if (((hole.left() != null && hole.left().marble != null)
				|| (hole.right() != null && hole.right().marble != null)
				|| (hole.upRight() != null && hole.upRight().marble != null)
				|| (hole.upLeft() != null && hole.upLeft().marble != null)
				|| (hole.downLeft() != null && hole.downLeft().marble != null) || (hole
				.downRight() != null && hole.downRight().marble != null))) {
			// Each corner checks its own pair of neighbours, e.g. corner 1 checks upLeft and
			// upRight; the bonus applies when either one holds a marble whose player differs from
			// playerType.
			if (startIndex == 1) {
				if ((hole.upLeft() != null && hole.upLeft().marble != null && hole
						.upLeft().marble.player != playerType)
						|| (hole.upRight() != null
								&& hole.upRight().marble != null && hole
								.upRight().marble.player != playerType)) {
					++bonus;
				}
			} else if (startIndex == 2) {
				if ((hole.right() != null && hole.right().marble != null && hole
						.right().marble.player != playerType)
						|| (hole.upRight() != null
								&& hole.upRight().marble != null && hole
								.upRight().marble.player != playerType)) {
					++bonus;
				}
			} else if (startIndex == 3) {
				if ((hole.right() != null && hole.right().marble != null && hole
						.right().marble.player != playerType)
						|| (hole.downRight() != null
								&& hole.downRight().marble != null && hole
								.downRight().marble.player != playerType)) {
					++bonus;
				}
			} else if (startIndex == 4) {
				if ((hole.downLeft() != null
						&& hole.downLeft().marble != null && hole.downLeft().marble.player != playerType)
						|| (hole.downRight() != null
								&& hole.downRight().marble != null && hole
								.downRight().marble.player != playerType)) {
					++bonus;
				}
			} else if (startIndex == 5) {
				if ((hole.downLeft() != null
						&& hole.downLeft().marble != null && hole.downLeft().marble.player != playerType)
						|| (hole.left() != null && hole.left().marble != null && hole
								.left().marble.player != playerType)) {
					++bonus;
				}
			} else if (startIndex == 6) {
				if ((hole.upLeft() != null && hole.upLeft().marble != null && hole
						.upLeft().marble.player != playerType)
						|| (hole.left() != null && hole.left().marble != null && hole
								.left().marble.player != playerType)) {
					++bonus;
				}
			}
		} else {
			++bonus;
		}

		return result + bonus;
	}

	/**
	 * index is 1-based like startIndex in evaluate; 0 or anything above 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int getTarget(int index) {
		return this.targets[index - 1];
	}

	/**
	 * On an odd row the up-right neighbour keeps the column, and on an even row it moves one
	 * column right: (5,3) gives (5,2), while (5,2) gives (6,1).
	 */
	public final Hole upRight() {
		if ((this.row & 1) != 0) {
			return this.board.cellAt(this.column, this.row - 1);
		}

		return this.board.cellAt(this.column + 1, this.row - 1);
	}

	/**
	 * Mirror of upRight: (5,3) gives (4,2), while (5,2) gives (5,1).
	 */
	public final Hole upLeft() {
		if ((this.row & 1) != 0) {
			return this.board.cellAt(this.column - 1, this.row - 1);
		}

		return this.board.cellAt(this.column, this.row - 1);
	}

	public final Hole left() {
		return this.board.cellAt(this.column - 1, this.row);
	}

	public final Hole right() {
		return this.board.cellAt(this.column + 1, this.row);
	}

	/**
	 * Applies the same parity rule as the up neighbours, but to row + 1.
	 */
	public final Hole downLeft() {
		if ((this.row & 1) != 0) {
			return this.board.cellAt(this.column - 1, this.row + 1);
		}

		return this.board.cellAt(this.column, this.row + 1);
	}

	public final Hole downRight() {
		if ((this.row & 1) != 0) {
			return this.board.cellAt(this.column, this.row + 1);
		}

		return this.board.cellAt(this.column + 1, this.row + 1);
	}

	/**
	 * Open holes accept any marble. A blocked or goal-checked hole accepts only a marble whose
	 * Marble.occupies lists these coordinates, and in that case marble is dereferenced.
	 */
	private boolean isAccessibleTo(Marble marble) {
		if ((!this.checkGoal) && (!this.blocked)) {
			return true;
		}

		return marble.occupies(this.column, this.row);
	}

	/**
	 * Depth-first search for a chain of jumps from from to target; passing this hole as the first
	 * from lets its own marble through the emptiness check. On success, path receives the
	 * departure holes from the last jump back to the first, with the first hole passed in added
	 * last and target left out. Holes already in path or visited are skipped, so vectors that are
	 * not empty prune the search.
	 */
	public final boolean searchJump(Hole from, Hole target, Vector path,
			Vector visited) {
		// A hole is explored only if it exists, is not blocked, has not been seen, and is either
		// empty or is the moving marble's own hole.
		if (from != null
				&& !from.blocked
				&& (!contains(path, from) && !contains(visited, from))
				&& ((this.column == from.column && this.row == from.row) || from.marble == null)) {
			// Reaching target counts only if the moving marble may enter it; target is put in
			// visited, not path.
			if (from.column == target.column && from.row == target.row
					&& from.isAccessibleTo(this.marble)) {
				visited.addElement(from);
				return true;
			}

			visited.addElement(from);

			// Each direction jumps over an occupied neighbour to the hole two steps beyond; the
			// recursive call decides whether that landing is usable.
			if (from.upLeft() != null && from.upLeft().marble != null
					&& from.isAccessibleTo(this.marble)) {
				if (searchJump(from.upLeft().upLeft(), target, path, visited)) {
					// Appended only after the recursive call succeeds, so path fills from the
					// deepest jump outwards.
					path.addElement(from);
					return true;
				}

				visited.addElement(from);
			}

			if (from.upRight() != null && from.upRight().marble != null
					&& from.isAccessibleTo(this.marble)) {
				if (searchJump(from.upRight().upRight(), target, path, visited)) {
					path.addElement(from);
					return true;
				}

				visited.addElement(from);
			}

			if (from.right() != null && from.right().marble != null
					&& from.isAccessibleTo(this.marble)) {
				if (searchJump(from.right().right(), target, path, visited)) {
					path.addElement(from);
					return true;
				}

				visited.addElement(from);
			}

			if (from.downRight() != null && from.downRight().marble != null
					&& from.isAccessibleTo(this.marble)) {
				if (searchJump(from.downRight().downRight(), target, path,
						visited)) {
					path.addElement(from);
					return true;
				}

				visited.addElement(from);
			}

			if (from.downLeft() != null && from.downLeft().marble != null
					&& from.isAccessibleTo(this.marble)) {
				if (searchJump(from.downLeft().downLeft(), target, path,
						visited)) {
					path.addElement(from);
					return true;
				}

				visited.addElement(from);
			}

			if (from.left() != null && from.left().marble != null
					&& from.isAccessibleTo(this.marble)) {
				if (searchJump(from.left().left(), target, path, visited)) {
					path.addElement(from);
					return true;
				}

				visited.addElement(from);
			}

			return false;
		}

		if (from != null) {
			visited.addElement(from);
		}

		return false;
	}

	/**
	 * Lists where marble can go from here in one move: a step to an empty neighbour, allowed only
	 * when this hole holds a marble, or a single jump over an occupied neighbour to the empty hole
	 * beyond. Unlike collectMoves it never chains jumps, and result is cleared first.
	 */
	public final void collectSteps(Marble marble, Vector result) {
		result.removeAllElements();

		Hole upRight = upRight();
		Hole upLeft = upLeft();
		Hole right = right();
		Hole left = left();
		Hole downRight = downRight();
		Hole downLeft = downLeft();

		if (this.marble != null) {
			if (upRight != null && upRight.marble == null && !upRight.blocked
					&& upRight.isAccessibleTo(marble)) {
				result.addElement(upRight);
			}

			if (upLeft != null && upLeft.marble == null && !upLeft.blocked
					&& upLeft.isAccessibleTo(marble)) {
				result.addElement(upLeft);
			}

			if (right != null && right.marble == null && !right.blocked
					&& right.isAccessibleTo(marble)) {
				result.addElement(right);
			}

			if (left != null && left.marble == null && !left.blocked
					&& left.isAccessibleTo(marble)) {
				result.addElement(left);
			}

			if (downRight != null && downRight.marble == null
					&& !downRight.blocked && downRight.isAccessibleTo(marble)) {
				result.addElement(downRight);
			}

			if (downLeft != null && downLeft.marble == null
					&& !downLeft.blocked && downLeft.isAccessibleTo(marble)) {
				result.addElement(downLeft);
			}
		}

		// Jump destinations are added even when this hole is empty, because only the step block
		// checks this.marble.
		if (upRight != null && upRight.marble != null
				&& upRight.upRight() != null && upRight.upRight().marble == null
				&& !upRight.upRight().blocked
				&& upRight.upRight().isAccessibleTo(marble)) {
			result.addElement(upRight.upRight());
		}

		if (upLeft != null && upLeft.marble != null && upLeft.upLeft() != null
				&& upLeft.upLeft().marble == null && !upLeft.upLeft().blocked
				&& upLeft.upLeft().isAccessibleTo(marble)) {
			result.addElement(upLeft.upLeft());
		}

		if (right != null && right.marble != null && right.right() != null
				&& right.right().marble == null && !right.right().blocked
				&& right.right().isAccessibleTo(marble)) {
			result.addElement(right.right());
		}

		if (left != null && left.marble != null && left.left() != null
				&& left.left().marble == null && !left.left().blocked
				&& left.left().isAccessibleTo(marble)) {
			result.addElement(left.left());
		}

		if (downRight != null && downRight.marble != null
				&& downRight.downRight() != null
				&& downRight.downRight().marble == null
				&& !downRight.downRight().blocked
				&& downRight.downRight().isAccessibleTo(marble)) {
			result.addElement(downRight.downRight());
		}

		if (downLeft != null && downLeft.marble != null
				&& downLeft.downLeft() != null
				&& downLeft.downLeft().marble == null
				&& !downLeft.downLeft().blocked
				&& downLeft.downLeft().isAccessibleTo(marble)) {
			result.addElement(downLeft.downLeft());
		}
	}

	/**
	 * Fills result with every destination for this hole's marble: empty neighbours first, in the
	 * order upRight, upLeft, right, left, downRight, downLeft, then every hole reachable by
	 * chained jumps.
	 */
	public final void collectMoves(Vector result) {
		result.removeAllElements();

		// temp holds one direction's jumps before they are appended; visited is shared by all
		// directions, so no hole is listed twice.
		Vector temp = new Vector();
		Vector visited = new Vector();

		Hole upRight = upRight();
		Hole upLeft = upLeft();
		Hole right = right();
		Hole left = left();
		Hole downRight = downRight();
		Hole downLeft = downLeft();

		if (upRight != null && upRight.marble == null && !upRight.blocked
				&& upRight.isAccessibleTo(this.marble)) {
			result.addElement(upRight);
			// Step destinations also go into visited, so a jump chain that lands on them does not
			// list them again.
			visited.addElement(upRight);
		}

		if (upLeft != null && upLeft.marble == null && !upLeft.blocked
				&& upLeft.isAccessibleTo(this.marble)) {
			result.addElement(upLeft);
			visited.addElement(upLeft);
		}

		if (right != null && right.marble == null && !right.blocked
				&& right.isAccessibleTo(this.marble)) {
			result.addElement(right);
			visited.addElement(right);
		}

		if (left != null && left.marble == null && !left.blocked
				&& left.isAccessibleTo(this.marble)) {
			result.addElement(left);
			visited.addElement(left);
		}

		if (downRight != null && downRight.marble == null
				&& !downRight.blocked && downRight.isAccessibleTo(this.marble)) {
			result.addElement(downRight);
			visited.addElement(downRight);
		}

		if (downLeft != null && downLeft.marble == null && !downLeft.blocked
				&& downLeft.isAccessibleTo(this.marble)) {
			result.addElement(downLeft);
			visited.addElement(downLeft);
		}

		// A jump chain starts two holes away in each direction whose neighbour is occupied;
		// collectJumps checks that landing itself.
		if (upRight != null && upRight.marble != null) {
			temp.removeAllElements();
			collectJumps(upRight.upRight(), temp, visited);
			appendAll(result, temp);
		}

		if (upLeft != null && upLeft.marble != null) {
			temp.removeAllElements();
			collectJumps(upLeft.upLeft(), temp, visited);
			appendAll(result, temp);
		}

		if (right != null && right.marble != null) {
			temp.removeAllElements();
			collectJumps(right.right(), temp, visited);
			appendAll(result, temp);
		}

		if (left != null && left.marble != null) {
			temp.removeAllElements();
			collectJumps(left.left(), temp, visited);
			appendAll(result, temp);
		}

		if (downRight != null && downRight.marble != null) {
			temp.removeAllElements();
			collectJumps(downRight.downRight(), temp, visited);
			appendAll(result, temp);
		}

		if (downLeft != null && downLeft.marble != null) {
			temp.removeAllElements();
			collectJumps(downLeft.downLeft(), temp, visited);
			appendAll(result, temp);
		}
	}

	private static void appendAll(Vector target, Vector source) {
		for (int i = 0; i < source.size(); ++i) {
			target.addElement(source.elementAt(i));
		}
	}

	/**
	 * Adds hole and everything reachable from it by further jumps, depth-first. Five directions
	 * recurse, and the leftward chain is followed by the loop, which moves two holes left while
	 * the left neighbour is occupied. The loop condition rejects holes that are visited, blocked,
	 * occupied or not open to this.marble, which also ends cycles.
	 */
	private void collectJumps(Hole hole, Vector result, Vector visited) {
		for (; hole != null && !contains(visited, hole) && !hole.blocked
				&& hole.isAccessibleTo(this.marble) && hole.marble == null; hole = hole
				.left().left()) {
			result.addElement(hole);
			visited.addElement(hole);

			if (hole.upLeft() != null && hole.upLeft().marble != null) {
				collectJumps(hole.upLeft().upLeft(), result, visited);
			}

			if (hole.upRight() != null && hole.upRight().marble != null) {
				collectJumps(hole.upRight().upRight(), result, visited);
			}

			if (hole.right() != null && hole.right().marble != null) {
				collectJumps(hole.right().right(), result, visited);
			}

			if (hole.downRight() != null && hole.downRight().marble != null) {
				collectJumps(hole.downRight().downRight(), result, visited);
			}

			if (hole.downLeft() != null && hole.downLeft().marble != null) {
				collectJumps(hole.downLeft().downLeft(), result, visited);
			}

			// Stopping here keeps left().left() from being taken across an empty neighbour, which
			// would not be a jump.
			if (hole.left() == null || hole.left().marble == null) {
				break;
			}
		}
	}

	/**
	 * Compares column and row rather than identity, so holes copied onto another board match the
	 * same position.
	 */
	private static boolean contains(Vector visited, Hole target) {
		for (int i = 0; i < visited.size(); ++i) {
			Hole h = (Hole) visited.elementAt(i);
			if (h.column == target.column && h.row == target.row) {
				return true;
			}
		}

		return false;
	}
}
