/*
 * Exercises the game screen's tool buttons on the fixture's fresh game: undo, the pick tool, the
 * on-screen pad, help, the sound switch and the focus marks. Several tests close what they open,
 * so the next test's fixture finds the game screen.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.TestHost;

import unnamed.AnimatedImage;
import unnamed.Bitmap;
import unnamed.Frame;
import unnamed.ItemList;
import unnamed.Scene;
import unnamed.SoundSettings;

public class ToolsTest extends GameFixture {

	/**
	 * The game board is a scene that is also an ItemList, holding one view per hole.
	 */
	ItemList board() {
		return (ItemList) canvas.getScene("sceneGame");
	}

	@Test
	public void undoTakesBackTheRoundAndGivesTheTurnBack() {
		Hole from = marbleWithStep(1), to = emptyNear(from);
		move(from, to);
		TestHost.waitFor(() -> game.animating);
		// The score after the round, which undo must lower.
		int score = game.players[0].score;
		assertTrue(canvas.getSprite("btnUndo").visible);
		TestHost.tap("btnUndo");
		TestHost.waitFor(() -> game.animating);
		assertEquals(1, from.marble.player);
		assertNull(to.marble);
		// Undo also removes the computer's reply, so player 2 has no moves left.
		assertEquals(0, game.players[1].moves.size);
		assertTrue(game.players[0].score < score);
		tap(from);
		assertTrue(from.marble.selected);
	}

	@Test
	public void pickToolSelectsTheHoleUnderItsTip() {
		TestHost.tap("btnPickTool");
		Frame tool = canvas.getSprite("sptPickTool");
		assertTrue(tool.visible);
		assertFalse(canvas.getSprite("sptTPad").visible);
		Hole hole = cell(TOP, 6);
		// The tool's tip is its centre minus half its size plus its offset; the drag moves that
		// tip onto the hole's centre.
		int[] at = TestHost.centre(tool), target = TestHost.centre(hole.view);
		TestHost.drag(at[0], at[1], at[0] + target[0] - (at[0] - tool.width / 2 + tool.offsetX),
				at[1] + target[1] - (at[1] - tool.height / 2 + tool.offsetY));
		assertSame(hole.view, board().selected);
		assertTrue(hole.marble.selected);
		at = TestHost.centre(tool);
		// A drag of 150 pixels down changes the tool's image to the picktoolDn texture.
		TestHost.drag(at[0], at[1], at[0], at[1] + 150);
		assertSame(canvas.getTexture("picktoolDn"), tool.image);
		Hole a = game.board.cells[6][8], b = game.board.cells[6][10];
		// A drag over the board from 6,8 to 6,10 leaves the focus on the hole where it ended.
		TestHost.drag(TestHost.centre(a.view)[0], TestHost.centre(a.view)[1], TestHost.centre(b.view)[0], TestHost.centre(b.view)[1]);
		assertSame(b.view, board().selected);
	}

	@Test
	public void tPadMovesTheSelectionAndPresses() {
		TestHost.tap("btnTPad");
		assertTrue(canvas.getSprite("sptTPad").visible);
		assertTrue(canvas.getSprite("sptTPadBtnLL").visible);
		Hole hole = cell(TOP, 6);
		tap(hole);
		// Button LL moves the selection to the down-left neighbour.
		TestHost.tap("sptTPadBtnLL");
		assertSame(hole.downLeft().view, board().selected);
		TestHost.tap("sptTPadBtnC");
		// Pressing C adds the focused hole to the path after the selected marble, giving two
		// entries.
		assertEquals(2, game.path.size);
	}

	@Test
	public void helpIsLoadedOnceAndClosed() {
		TestHost.tap("btnHelp");
		Scene help = canvas.getScene("sceneHelp");
		assertTrue(help.shown);
		TestHost.tap("btnHelpClose");
		assertFalse(help.shown);
		TestHost.tap("btnHelp");
		// Opening help again reuses the scene that was loaded the first time.
		assertSame(help, canvas.getScene("sceneHelp"));
		TestHost.tap("btnHelpClose");
	}

	@Test
	public void soundSwitchIsKeptWhenTheGameIsLoadedAgain() {
		// Turning sound off clears the shared SoundSettings flag, which outlives the game scene.
		TestHost.tap("btnSound");
		assertFalse(SoundSettings.enabled);
		TestHost.tap("btnExit");
		TestHost.press(TestHost.FIRE);
		TestHost.tap("btnStartGame");
		// The reloaded game shows the switch as off, in state 1, because the flag is still clear.
		assertEquals(1, TestHost.canvas().getSprite("btnSound").state);
		assertFalse(SoundSettings.enabled);
		TestHost.tap("btnSound");
		assertTrue(SoundSettings.enabled);
	}

	@Test
	public void focusMarksAreDrawnOverTheBoardAndTheHelp() {
		AnimatedImage outline = canvas.getTexture("focus_outline");
		assertEquals(2, outline.frameCount);
		Bitmap first = outline.currentImage;
		// The outline has two frames, and waiting for a new current image shows that it is
		// animating.
		TestHost.waitFor(() -> outline.currentImage != first);
		assertTrue(((ChineseCheckersScene) canvas).drawFocus(board(), cell(TOP, 0).view, 0));
		TestHost.tap("btnHelp");
		assertTrue(((ChineseCheckersScene) canvas).drawFocus((ItemList) canvas.getScene("sceneHelp"), canvas.getSprite("btnHelpClose"), 0));
		TestHost.tap("btnHelpClose");
	}
}
