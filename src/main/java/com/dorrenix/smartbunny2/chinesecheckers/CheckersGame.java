/*
 * Runs a Chinese checkers match between one human, at index 0, and computer players. reset builds
 * a Board and binds each hole to its "sptHole" sprite. advanceTurn loops through the turns,
 * calling computerMove for computers or enabling input for the human. The human's taps go through
 * onSelection, which collects hops in path as from/to pairs. animateSwaps plays path on the board
 * and stores it as the player's moves, which undoMoves replays backwards. updateBoard maps marbles
 * and turn state onto the canvas sprites.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Widget;
import com.dorrenix.smartbunny2._gamebase.MenuPage;

import java.util.Vector;

import unnamed.AnimatedImage;
import unnamed.ColorUtil;
import unnamed.FrameList;
import unnamed.Frame;
import unnamed.Font2;
import unnamed.ItemList;
import unnamed.MathUtil;
import unnamed.MessageBox;

public class CheckersGame {

	/**
	 * Passed to MoveSearch.findBestMove as the search level; the constructor's initial value of 1
	 * is replaced by the level argument.
	 */
	private int difficulty;
	public int playerCount;
	/**
	 * Zero-based index into players.
	 */
	private int winnerIndex;
	public Player[] players;
	public Board board;
	/**
	 * Flat list of alternating from/to holes for the move being built; an even size is expected by
	 * animateSwaps.
	 */
	public FrameList path;
	/**
	 * Non-null only while undoMoves runs; it hides the undo button.
	 */
	public FrameList currentPath;
	/**
	 * True during a human turn; recordMove pauses after each hop only when this is false.
	 */
	public boolean animating;
	private ChineseCheckersScene canvas;
	private MoveSearch chooser;
	private int moveCount;
	/**
	 * Zero before the first turn; after advanceTurn it holds the one-based number of the player
	 * moving.
	 */
	private int currentTurn;
	private boolean hasMoved;
	private boolean gameOver;
	private Hole selectedHole;
	private Hole firstHole;
	private Hole targetHole;
	private Hole previousTarget;
	private String colorNames[];

	/**
	 * Players are numbered 1..n; index 0 is the human "You". reset prepares the board, but no turn
	 * starts until nextTurn or restart is called.
	 */
	public CheckersGame(ChineseCheckersScene scene, int numPlayers, int level) {
		difficulty = 1;
		colorNames = new String[] {"red", "orange", "green", "cyan", "blue", "magenta"};
		canvas = scene;
		playerCount = numPlayers;
		difficulty = level;
		players = new Player[playerCount];
		for (int i = 0; i < playerCount; i++) {
			boolean user = (i == 0);
			String name = (user) ? "You" : "Computer";
			players[i] = new Player(i + 1, user, name);
		}
		reset();
	}
	
	/**
	 * Walks the 13 by 17 grid: a selected marble gets the bright image, any other marble the dim
	 * one, and an empty hole no image. An empty target hole shows the destination image.
	 */
	public final void updateBoard() {
		AnimatedImage brightMarbles[] = canvas.brightMarbleImages;
		AnimatedImage dimMarbles[] = canvas.marbleImages;
		for (int y = 0; y < 17; y++) {
			for (int x = 0; x < 13; x++) {
				Hole cell = board.cells[x][y];
				Marble marble = cell.marble;
                                final Frame view = cell.view;
				if (marble != null) {
					int pos = marble.type - 1;
					if (marble.selected) {
						AnimatedImage image = brightMarbles[pos];
						view.setImages(image, image, null);
					} else {
						AnimatedImage image = dimMarbles[pos];
						view.setImages(image, image, null);
					}
				} else {
					view.setImages(null, null, null);
				}
			}
		}
		if (targetHole != null) {
			if (targetHole.marble == null) {
				targetHole.view.setImages(canvas.destMarbleImage, canvas.destMarbleImage, null);
			}
		}
		final int inactiveColor = ColorUtil.packRgb(0x82, 0x69, 0x50);
		for (int i = 0; i < 6; i++) {
			canvas.triangleSprites[i].visible = false;
			canvas.playerInfoSprites[i].color = inactiveColor;
		}
		if (!gameOver) {
			int p = currentTurn - 1;
			int id = players[p].corner - 1;
			// The progress bar scales score out of 120: score 60 with playerInfoWidth 100 gives
			// 50, and the result is clamped to 0..100.
			int width = players[p].score * canvas.playerInfoWidth / 120;
			canvas.triangleSprites[id].visible = true;
			canvas.playerInfoSprites[id].color = ColorUtil.packRgb(0xe6, 0xdc, 0xc8);
			canvas.progressSprites[id].width = MathUtil.clamp(width, 0, canvas.playerInfoWidth);
		} else {
			int id = players[winnerIndex].corner - 1;
			Frame info = canvas.playerInfoSprites[id];
			info.font = canvas.getBitmapFont("bitmapfontPropBold");
			info.setText("Winner");
		}
		// The undo button is shown only during a human turn, outside an undo, and while the
		// current player has recorded moves.
		canvas.undoButton.visible = !gameOver && (currentPath == null)
				&& animating && (players[currentTurn-1].moves.size != 0);
	}

	/**
	 * Resets scores, history and selection, then creates a new Board and MoveSearch and positions
	 * one sprite per cell.
	 */
	public final void reset() {
		selectedHole = null;
		gameOver = false;
		hasMoved = false;
		moveCount = 0;
		firstHole = null;
		targetHole = null;
		path = new FrameList();
		for (int i = 0; i < playerCount; i++) {
			players[i].score = 0;
			players[i].moves.clear();
		}
		board = new Board(this, true);
		chooser = new MoveSearch();
		int ox, oy;
		ox = Desktop.scale(8);
		oy = Desktop.scale(3);
		ItemList scene = (ItemList) canvas.getScene("sceneGame");
		for (int y = 0; y < 17; y++) {
			int py;
			// Rows are spread over 233 scaled units: at scale 1, y = 1 gives 3 + 233/17 = 16.
			py = Desktop.scale(233 * y);
			py /= 17;
			py = oy + py;
			for (int x = 0; x < 13; x++) {
				Hole cell = board.cells[x][y];
				// Even rows are shifted by 104/13 = 8 units, about half of the 209/13 column step.
				// At scale 1, x = 0 on row 0 gives 8 + 8 = 16.
				int px = Desktop.scale(209 * x + ((y & 1) == 0 ? 104 : 0));
				px /= 13;
				px = ox + px;
				String name = "sptHole" + ((cell.row * 13) + cell.column);
				cell.view = scene.getItem(name);
				// Packs the column into the high byte and the row into the low byte: column 3, row
				// 5 gives 0x0305. holeOf decodes it.
				cell.view.tag = new Integer((cell.column << 8) | cell.row);
				cell.view.setPosition(px, py);
				cell.view.visible = !cell.blocked;
			}
		}
		for (int i = 0; i < 6; i++) {
			canvas.progressSprites[i].width = 0;
		}
		Font2 font = canvas.getBitmapFont("bitmapfontProp");
		for (int i = 0; i < playerCount; i++) {
			int id = players[i].corner - 1;
			canvas.progressSprites[id].visible = true;
			Frame info = canvas.playerInfoSprites[id];
			info.visible = true;
			info.font = font;
			info.setText(players[i].name);
		}
	}

	/**
	 * A tag of 0, which is column 0 and row 0, returns null.
	 */
	public final Hole holeOf(Frame sprite) {
		int data = ((Integer)sprite.tag).intValue();
		return ((data != 0) ? board.cells[(data >> 8)][(data & 0xff)] : null);
	}

	public final void restart() {
		reset();
		nextTurn();
	}

	/**
	 * Clearing currentTurn makes advanceTurn start with players[0].
	 */
	public final void nextTurn() {
		currentTurn = 0;
		advanceTurn();
	}

	/**
	 * On a win, the highest score wins, and because the comparison is strict a tie goes to the
	 * lower index. Computer turns call back into this method, so a chain of computer players nests
	 * until a human turn or a win.
	 */
	private void advanceTurn() {
		if (board.hasWinner()) {
			gameOver = true;
			// update status
			int bestScore = -1;
			for (int i = 0; i < playerCount; i++) {
				Player player = players[i];
				if (bestScore < player.score) {
					bestScore = player.score;
					winnerIndex = i;
				}
			}
			// announce game over
			boolean won = (winnerIndex == 0);
			String mesg, title;
			if (won) {
				mesg = "Congratulations! You are the winner!";
				title = Application.getApplicationName();
				MessageBox.show(canvas, mesg, title, "GAME_OVER_WON", 1, canvas);
			} else {
				mesg = "Game over! The winner is the " + colorNames[players[winnerIndex].corner - 1] + " computer player. Play the game again?";
				title = Application.getApplicationName();
				MessageBox.show(canvas, mesg, title, "MSG_PLAY_AGAIN", 2, canvas);
			}
			ChineseCheckersScene.refresh();
			return;
		}
		if (currentTurn >= playerCount) {
			currentTurn = 0;
		}
		// Post-increment keeps currentTurn one-based: 2 reads players[2] and leaves 3.
		final Player player = players[currentTurn++];
		if (player.isHuman) {
			animating = true;
			canvas.enableInput();
			canvas.enableTPad();
		} else {
			computerMove();
		}
	}

	/**
	 * The first tap must be on a marble whose player equals currentTurn. Later taps on empty holes
	 * extend the move when the hole is reachable from the start and one step from the last target.
	 * Tapping the last target again ends the turn if the marble has left its start. Any other tap
	 * resets the selection.
	 */
	public final void onSelection() {
		selectedHole = holeOf(canvas.selectedHole);
		// check if the selected hole holds a marble of the current player
		boolean selectable = (selectedHole != null) && (selectedHole.marble != null) && (selectedHole.marble.player == currentTurn);
		// select marble to move
		if (selectable) {
			board.clearSelection();
			selectedHole.setSelected(true);
		}
		if (!hasMoved) {
			hasMoved = true;
		}
		// first selection of this move
		if (firstHole == null) {
			firstHole = selectable ? selectedHole : null;
			targetHole = firstHole;
			previousTarget = null;
			return;
		}
		Vector jumps, paths;
		jumps = new Vector();
		paths = new Vector();
		targetHole.collectSteps(firstHole.marble, jumps);
		firstHole.collectMoves(paths);
		previousTarget = targetHole;
		// Only an empty hole can become the new target; a tap on a marble yields null and restarts
		// the selection below.
		targetHole = (selectedHole != null) ? ((selectedHole.marble == null) ? selectedHole : null) : null;
		// check if the selected empty hole can be reached from the last target
		if (targetHole != null) {
			boolean stepFromLast, reachableFromStart;
			stepFromLast = reachableFromStart = false;
			Hole hole;
			for (int i = 0; i < paths.size(); i++) {
				hole = (Hole) paths.elementAt(i);
				if ((hole.column == targetHole.column) && (hole.row == targetHole.row)) {
					reachableFromStart = true;
					break;
				}
			}
			for (int i = 0; i < jumps.size(); i++) {
				hole = (Hole) jumps.elementAt(i);
				if ((hole.column == targetHole.column) && (hole.row == targetHole.row)) {
					stepFromLast = true;
					break;
				}
			}
			if (stepFromLast && reachableFromStart) {
				recordMove(previousTarget, targetHole);
			} else if (selectedHole == previousTarget) {
				// selecting the last target again ends the turn
				if ((targetHole != null) && ((targetHole.column != firstHole.column)
						|| (targetHole.row != firstHole.row))) {
					canvas.disableInput();
					canvas.disableTPad();
					animateSwaps();
					clearSelection();
					board.clearSelection();
					int p = currentTurn - 1;
					players[p].score = board.computeProgress(p);
					firstHole = null;
					targetHole = null;
					animating = false;
					advanceTurn();
				}
			} else {
				clearSelection();
				board.clearSelection();
				firstHole = null;
				targetHole = null;
			}
		} else {
			clearSelection();
			board.clearSelection();
			firstHole = selectable ? selectedHole : null;
			targetHole = firstHole;
			if (firstHole != null) {
				firstHole.setSelected(true);
			}
		}
	}

	private void computerMove() {
		final int playerIndex = currentTurn - 1;
		animating = hasMoved = false;
		int scores[] = board.computeScores(moveCount);
		// The threshold 274 switches the search into its final-move mode for this player.
		boolean finalMove = scores[playerIndex] >= 274;
		// The search runs on a copy, so the live board changes only through the recorded hops.
		Board boardCopy = board.copy();
		int result = chooser.findBestMove(currentTurn, boardCopy, moveCount, difficulty, finalMove);
		// A result of 0 records nothing, and the turn passes.
		if (result != 0) {
			// decode the source and target cells of the move
			moveCount++;
			Hole marblePos = board.decodeCell(result, 0);
			Hole holePos = board.decodeCell(result, 1);
			Vector jumps, visited;
			jumps = new Vector();
			visited = new Vector();
			marblePos.searchJump(marblePos, holePos, jumps, visited);
			if (jumps.size() > 0) {
				Hole prev = marblePos;
				// jumps is read from index size-2 down to 0. Each entry is looked up again on the
				// live board by column and row, and the chain ends with a hop to holePos.
				for (int i = jumps.size() - 2; i >= 0; i--) {
					Hole coord = (Hole) jumps.elementAt(i);
					Hole next = board.cells[coord.column][coord.row];
					recordMove(prev, next);
					prev = next;
				}
				recordMove(prev, holePos);
			} else {
				recordMove(marblePos, holePos);
			}
			animateSwaps();
		}
		clearSelection();
		players[playerIndex].score = board.computeProgress(playerIndex);
		ChineseCheckersScene.refresh();
		// short pause
		Application.sleep(100);
		advanceTurn();
	}

	/**
	 * Hops come in pairs: size 6 plays 0→1, 2→3 and 4→5. The player's history is then replaced, so
	 * an undo covers only that player's latest move.
	 */
	private void animateSwaps() {
		int size = path.size;
		for (int i = 0; i < size >> 1; i++) {
			Hole from = (Hole) path.get(i << 1);
			Hole holePos = (Hole) path.get((i << 1) + 1);
			Board.movePeg(from, holePos);
			ChineseCheckersScene.refresh();
			// short pause
			Application.sleep(100);
		}
		// update history list
		int p = currentTurn - 1;
		Player player = players[p];
		player.moves.clear();
		for (int i = 0; i < size; i++) {
			player.moves.add(path.get(i));
		}
	}

	/**
	 * Players are undone from the last to the first, each player's pairs in reverse. currentTurn
	 * is set to p+1 just for the score and refresh, then restored.
	 */
	public final void undoMoves() {
		clearSelection();
		board.clearSelection();
		firstHole = null;
		targetHole = null;
                canvas.disableInput();
                canvas.disableTPad();
		for (int p = playerCount - 1; p >= 0; p--) {
			Player player = players[p];
			// load moves 
			FrameList moves = player.moves;
			currentPath = moves;
			// undo from the last move
			int size = moves.size;
			for (int i = (size >> 1) - 1; i >= 0; i--) {
				Hole from = (Hole) moves.get(i << 1);
				Hole holePos = (Hole) moves.get((i << 1) + 1);
				Board.movePeg(holePos, from);
				ChineseCheckersScene.refresh();
				Application.sleep(100);
			}
			moves.clear();
			currentPath = null;
			// compute score
			int prev = currentTurn;
			currentTurn = p + 1;
			player.score = board.computeProgress(p);
			// display score
			ChineseCheckersScene.refresh();
			currentTurn = prev;
			Application.sleep(100);
		}
		canvas.enableInput();
		canvas.enableTPad();
	}

	/**
	 * When animating is false, as it is for computer moves, the board redraws and pauses after
	 * each hop.
	 */
	private void recordMove(Hole from, Hole to) {
		path.add(from);
		path.add(to);
		if (!animating) {
			ChineseCheckersScene.refresh();
			Application.sleep(100);
		}
	}

	/**
	 * Clears only the pending path and previousTarget; marble selection on the board is cleared
	 * separately.
	 */
	private void clearSelection() {
		previousTarget = null;
		path.clear();
	}
	
	/**
	 * Leaves every field at its default, with no board or players.
	 */
	public CheckersGame() {
	}

	/**
	 * Redraws the game canvas once it has loaded its board.
	 */
	public static void bind(ChineseCheckersScene scene) {
		markDirty(scene);
	}

	/**
	 * Redraws the menu page before it loads another template.
	 */
	public static void attachTo(MenuPage page) {
		markDirty(page);
	}

	/**
	 * Unlocks the widget only for this redraw and then locks it again, whatever its earlier locked
	 * value was.
	 */
	public static void markDirty(Widget widget) {
		widget.dirty = true;
		widget.locked = false;
		Application.desktop.redraw(true);
		widget.locked = true;
	}
}
