/*
 * Chooses a computer player's move by a depth-limited search over board.generateMoves with a beam
 * width per ply. Every ply generates moves for the same player, and pickBetter keeps the leaf with
 * the highest score for that player, so opponents are not modelled. Each call applies its whole
 * path to the shared board and undoes it before returning, so the board is back in the root
 * position between calls. Results are Vectors of [int[] scores, IntBuffer path].
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import java.util.Vector;

import unnamed.IntBuffer;

public final class MoveSearch
{
	private int player;

	private Board board;

	private int basePly;   // 起始步数

	private int maxDepth;  // 搜索深度

	/**
	 * Seed result: a single score array of -9999 with no path. Any leaf scoring higher replaces
	 * it; if none does, the seed comes back with size 1.
	 */
	private Vector results = new Vector();

	private boolean jumpsOnly;   // 只搜索跳步

	// 初始化返回结果
	public MoveSearch()
	{
		int[] tmp = new int[6];
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = -9999;
		results.addElement(tmp);
	}

	/**
	 * 走一步，就是当前局面应对的最好着法
	 *
	 */
	public final int findBestMove(int player, Board board, int basePly, int maxDepth, boolean jumpsOnly)
	{
		Vector bestResult;

		this.player = player;
		this.board = board;
		this.basePly = basePly;
		this.jumpsOnly = jumpsOnly;
		this.maxDepth = maxDepth;

		if (board.config.playerCount > 3 && basePly <= 30)
		{
			this.maxDepth = 1;
		} 
		else if ((maxDepth == 3) && basePly > 10 && (basePly <= 30))
		{
			this.maxDepth--;
		} 
		else if (jumpsOnly)
		{
			this.maxDepth = 1;   // 跳步搜索深度为1
		}

		IntBuffer path = new IntBuffer(16, 50);
		path.reset();

		bestResult = (this.maxDepth == 3) ? searchSteps(player, 0, path) : searchJumps(player, 0, path);

		// 如果 result 中，2步经评估的着法不足，继续产生2步着法
		if (bestResult.size() < 2)
		{
			this.maxDepth++;
			path.reset();
			bestResult = searchJumps(player, 0, path);
		}

		// The answer is the first move of the best leaf's path, which is a move from the current
		// position.
		return ((IntBuffer) bestResult.elementAt(1)).getAt(0);
	}

	/**
	* 递归搜索，每层的候选着法数随深度和 jumpsOnly 而定
	*/
	private Vector searchJumps(int player, int ply, IntBuffer path)
	{
		// generateMoves needs the position at the end of the path, but each child reapplies its
		// full path. The path is therefore undone right after generation, before recursing.
		board.applyMoves(path);
		// Plies 0 through maxDepth expand, so a depth of 2 scores paths of three moves. A position
		// with a winner is scored at once.
		if (ply <= maxDepth && !board.hasWinner())
		{
			int i;
			int allowedMoves;
			IntBuffer moves, newPath;
			Vector result, tmpResult;

			moves = new IntBuffer(16, 50);
			board.generateMoves(player, basePly + ply, jumpsOnly, moves);

			tmpResult = results;
			board.undoMoves(path);
			
			allowedMoves = 8;
			if (jumpsOnly)
			{
				// A jumps-only search tries every root move and then four per ply. Otherwise the
				// widths are 8, 5, 4, then 2, and never more than the moves generated.
				allowedMoves = (ply <= 0) ? moves.size : 4;
			} 
			else
			{
				if (ply == 1)
				{
					allowedMoves = 5;
				} 
				else if (ply == 2)
				{
					allowedMoves = 4;
				} 
				else if (ply >= 3)
				{
					allowedMoves = 2;
				}
			}
			
			// Moves are tried in the order generateMoves returns them, so the beam keeps the first
			// few.
			for (i = 0; i < allowedMoves && i < moves.size; i++)
			{
				newPath = copyPath(path);
				newPath.add(moves.getAt(i)); // 接着加一步棋
				result = searchJumps(player, ply + 1, newPath);
				// Copying stops later candidates from sharing score arrays or paths with an
				// earlier result.
				tmpResult = copyResult(pickBetter(tmpResult, result, player));
			}
			return tmpResult;
		} 
		else
		{
			Vector result = new Vector(4);
			// Scores are computed before the undo, while the leaf position is still on the board.
			result.addElement(board.computeScores(basePly + ply));
			result.addElement(path);
			board.undoMoves(path);
			return result;
		}
	}

	/**
	* 递归搜索，第一层取8个候选着法，之后每层取4个
	*/
	private Vector searchSteps(int player, int ply, IntBuffer path)
	{
		board.applyMoves(path); // 把当前着法应用到局面上，为递归计算作准备
		if (ply <= maxDepth && !board.hasWinner())
		{
			int i;
			int allowedMoves;
			IntBuffer moves;
			IntBuffer newPath;
			Vector result;
			Vector tmpResult;

			moves = new IntBuffer(16, 50);
			board.generateMoves(player, basePly + ply, jumpsOnly, moves);
			
			// This is the same placeholder seeding as in searchJumps. The width is 8 at the root
			// and 4 at every deeper ply, and never more than the moves generated.
			tmpResult = this.results;
			board.undoMoves(path); // 在生成结果前把board重设为当前状态
			
			allowedMoves = 8;
			if (ply > 0)
			{
				allowedMoves = 4;
			}
			for (i = 0; i < allowedMoves && i < moves.size; i++)
			{
				newPath = copyPath(path);
				newPath.add(moves.getAt(i)); // 接着加一步棋
				result = searchSteps(player, ply + 1, newPath);
				tmpResult = copyResult(pickBetter(tmpResult, result, player));
			}
			return tmpResult;
		} 
		else
		{
			Vector result = new Vector(4);
			result.addElement(board.computeScores(basePly + ply));
			result.addElement(path);
			board.undoMoves(path); // 在生成结果前把board重设为当前状态
			return result;
		}
	}

	/**
	 * Fresh buffer per child, so sibling branches never extend the same path.
	 */
	private static IntBuffer copyPath(IntBuffer path)
	{
		IntBuffer np = new IntBuffer(16, 50);
		for (int i = 0; i < path.size; i++)
		{
			np.add(path.getAt(i));
		}
		return np;
	}

	private Vector copyResult(Vector result)
	{
		int[] sc = (int[]) result.elementAt(0);
		int[] nsc = new int[sc.length];

		for (int i = 0; i < sc.length; i++)
		{
			nsc[i] = sc[i];
		}

		Vector nr = new Vector(4);
		nr.addElement(nsc);
		// The path-less seed stays path-less when copied.
		if (result.size() == 2)
		{
			nr.addElement(copyPath((IntBuffer) result.elementAt(1)));
		}
		return nr;
	}

	private static Vector pickBetter(Vector results1, Vector results2, int player)
	{
		int[] scores1 = (int[]) results1.elementAt(0);
		int[] scores2 = (int[]) results2.elementAt(0);

		// Compares only the searching player's entry (player is 1-based). On a tie the earlier
		// result wins, so earlier generated moves are preferred.
		if (scores2[player-1] > scores1[player-1])
		{
			return results2;
		} 
		else
		{
			return results1;
		}
	}
}
