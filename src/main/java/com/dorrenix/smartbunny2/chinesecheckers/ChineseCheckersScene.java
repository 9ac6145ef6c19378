/*
 * Runs the Chinese checkers game screen. When the GameCanvas.txt template loads, it binds layout
 * sprites and textures, reads the player count and difficulty from Setting.txt, builds a
 * CheckersGame and starts its first turn. Touch input arrives through the four-argument
 * onButtonPressed, where hole taps, the draggable pick tool and the on-screen T-pad end up setting
 * boardScene.selected or calling board.onSelection. Keypad input goes through the three-argument
 * overload and findNearestSprite, which share the clockwise and lastDirection state to walk
 * between holes. The scene is the Handler of the path sprite, so handle() draws the move markers
 * whenever that sprite is drawn.
 */
package com.dorrenix.smartbunny2.chinesecheckers;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.Widget;
import com.dorrenix.smartbunny2._gamebase.BaseGameScene;
import com.dorrenix.smartbunny2._gamebase.GenericApp;

import unnamed.AnimatedImage;
import unnamed.FrameList;
import unnamed.Frame;
import unnamed.Handler;
import unnamed.ItemList;
import unnamed.MathUtil;
import unnamed.PropertiesFile;

public final class ChineseCheckersScene extends BaseGameScene implements Handler
{
	/**
	 * Game model created in onLoaded; most methods dereference it, so they depend on onLoaded
	 * having run for the game template.
	 */
	private CheckersGame board = null;

	/**
	 * Marble textures indexed by player corner minus one (0..5), so only the slots of seated
	 * corners are filled.
	 */
	public AnimatedImage[] marbleImages;
	/**
	 * Highlighted marble texture, loaded only for the first player's corner.
	 */
	public AnimatedImage[] brightMarbleImages;

	public Frame[] triangleSprites;
	public Frame[] playerInfoSprites;
	public Frame[] progressSprites;

	/**
	 * Hole sprite that was last chosen by tap or pick tool before board.onSelection is called.
	 */
	public Frame selectedHole;
	/** 位置属性未修改的pick工具按钮 */
	private Frame pickToolButton;
	/** 位置属性未修改的t-pad工具按钮 */
	private Frame tPadButton;
	/** 可拖动的pick工具 */
	private Frame pickToolSprite;
	private Frame tPadSprite;

	public Frame undoButton;
	/**
	 * Reassigned later in onLoaded by the explicit marble/X1..X3 load, which replaces the texture
	 * looked up by name.
	 */
	public AnimatedImage destMarbleImage;

	private AnimatedImage[] jumpMarkerImages; // 跳步的marker
	private AnimatedImage[] moveMarkerImages;	   // 普通步的marker
	private AnimatedImage[] pickToolImages;

	int playerInfoWidth;

	private int dragStartX, dragStartY, pressX, pressY; // 拖动pick工具

    /**
     * Last keypad game action, compared with the next one in the three-argument onButtonPressed to
     * infer a turning direction for findNearestSprite.
     */
    private int lastDirection;
    /**
     * Chooses which diagonal neighbour up/down keys prefer in findNearestSprite; it starts true.
     */
    private boolean clockwise;

	public ChineseCheckersScene(GenericApp model)
	{
		super(model);

		marbleImages = new AnimatedImage[6];
		brightMarbleImages = new AnimatedImage[6];

		triangleSprites = new Frame[6];
		playerInfoSprites = new Frame[6];
		progressSprites = new Frame[6];

		jumpMarkerImages = new AnimatedImage[6];
		moveMarkerImages = new AnimatedImage[6];
		pickToolImages = new AnimatedImage[2];
        clockwise = true;
        lastDirection = 0;
	}

	public final void setup()
	{
		super.setup();
	}

	/**
	 * Does work only for the GameCanvas.txt template. Every sprite lookup and both T-pad blocks
	 * assume the named items exist in that layout.
	 */
	public final void onLoaded()
	{
		String templateName = this.getTemplateName();

		if (templateName.indexOf("GameCanvas.txt") != -1)
		{
			boardScene = (ItemList)getScene("sceneGame");

			helpScene = (ItemList)getScene("sceneHelp");
			boardScene.skin = this;
			if (helpScene != null)
				helpScene.skin = this;

			// Reuses the base scene's icon fields with focus textures from this layout.
			rightIcon = getTexture("focus_menu");
			helpIcon = getTexture("focus_line");
			leftIcon = getTexture("focus_outline");

			for (int i = 0; i < 6; i++)
			{
				triangleSprites[i] = boardScene.getItem("sptTriangle" + i);
				playerInfoSprites[i] = boardScene.getItem("sptPlayerInfo" + i);
				progressSprites[i] = boardScene.getItem("sptProgress" + i);
			}

			for (int i = 0; i < 6; i++)
			{
				jumpMarkerImages[i] = getTexture("jumpMarker" + i);
				moveMarkerImages[i] = getTexture("moveMarker" + i);
			}
			pickToolImages[0] = getTexture("picktoolUp");
			pickToolImages[1] = getTexture("picktoolDn");
			destMarbleImage = getTexture("txtMarbleDest");

			// Assumes all six player-info sprites share the width of the first one.
			playerInfoWidth = playerInfoSprites[0].width;

			undoButton = boardScene.getItem("btnUndo");

			// 路径精灵由 handle() 绘制
			Frame pathSprite = boardScene.getItem("sptPath");
			// Making the scene the owner routes drawing of the path sprite to handle().
			pathSprite.owner = this;

			pickToolButton = boardScene.getItem("btnPickTool");
			tPadButton = boardScene.getItem("btnTPad");
			// The T-pad button is only checked through the pick-tool button, so both buttons must
			// come together in a layout.
			if (pickToolButton != null)
			{
				pickToolButton.clickable = true;
				tPadButton.clickable = true;

				pickToolSprite = boardScene.getItem("sptPickTool");
				pickToolSprite.clickable = true;
				// Picks the initial up image, because the sprite starts without an image.
				updatePickToolPosition();
			}

			tPadSprite = boardScene.getItem("sptTPad");

			// px and py are read before the board offset is shifted. The pad position is therefore
			// computed against the original board origin, so it is anchored to the screen edge.
			if (tPadSprite != null)
			{
				// 调整 T-PAD 的位置
				int px = boardScene.offsetX;
				int py = boardScene.offsetY;

				int tx, ty;

				// When ScreenInfo.orientation is 2, the board moves left by scale(15) and the pad
				// sits at the right edge, centred vertically. Otherwise the board moves up by
				// scale(15) and the pad sits at the bottom-right, scale(18) lower.
				if (ScreenInfo.orientation == 2)
				{
					boardScene.offsetX -= Desktop.scale(15);
					tx = (screenWidth - tPadSprite.width - px + Desktop.scale(15));
					ty = ((screenHeight - tPadSprite.height) >> 1) - py;
				}
				else
				{
					boardScene.offsetY -= Desktop.scale(15);
					tx = (screenWidth - tPadSprite.width - px - Desktop.scale(0));
					ty = screenHeight - tPadSprite.height - py + Desktop.scale(18);
				}

				tPadSprite.setPosition(tx, ty);
				String[] controlNames = new String[]
				{
					"sptTPadBtnUL", "sptTPadBtnUR",
					"sptTPadBtnLL", "sptTPadBtnLR",
					"sptTPadBtnL", "sptTPadBtnR", "sptTPadBtnC"
				};
				// The layout positions of the seven pad buttons act as offsets inside the pad, so
				// they are shifted by the pad's origin. The shift adds on each load.
				for (int i = 0; i < controlNames.length; i++)
				{
					Frame btn = boardScene.getItem(controlNames[i]);
					btn.setPosition(btn.x + tx, btn.y + ty);
					btn.clickable = true;
				}
			}

			PropertiesFile prop = new PropertiesFile();
			prop.load(game.gameBase, "Setting.txt");

			// The stored index is offset by 2. The default index 1 gives 3 players; index 0 gives
			// 2.
			int playerCount = 2 + prop.getInt("playerNumber", "selected", 1);

			// The difficulty index plus one is the search depth handed to CheckersGame. For
			// example, index 1 gives 2.
			int maxDepth = 1 + prop.getInt("difficultyLevel", "selected", 1);

			board = new CheckersGame(this, playerCount, maxDepth);
			board.reset();

			// Marble textures are loaded only for the seated players. Each entry lists the X1, X2
			// and X3 scale variants separated by semicolons.
			for (int i = 0; i < board.playerCount; i++)
			{
				int p = board.players[i].corner - 1;
				String imageNames = "marble/X1/marble" + p + ".png; " +
					"marble/X2/marble" + p + ".png; " +
					"marble/X3/marble" + p + ".png";

				marbleImages[p] = textures.loadEntry(game.gameBase, imageNames, false);

				if (i == 0)
				{
					imageNames = "marble/X1/marbleBright" + p + ".png; " +
						"marble/X2/marbleBright" + p + ".png; " +
						"marble/X3/marbleBright" + p + ".png";

					brightMarbleImages[p] = textures.loadEntry(game.gameBase, imageNames, false);
				}
			}

			destMarbleImage = textures.loadEntry(game.gameBase,
				"marble/X1/marbleDst.png; " +
				"marble/X2/marbleDst.png; " +
				"marble/X3/marbleDst.png",
				false);

			// The first turn starts before super.onLoaded and the bind, so the board already has a
			// current player when the base scene finishes loading.
			board.nextTurn();

			super.onLoaded();

			CheckersGame.bind(this);
		}
	}

	/**
	 * Chooses the pick tool's up or down image with hysteresis around the middle of the board. If
	 * the board is 400 high and the tool 40 high (hh 20), an up tool switches down once y+20
	 * reaches 240 (y ≥ 220). A down tool switches back up only when y+20 falls below 160 (y <
	 * 140). This stops flickering near the middle.
	 */
	private void updatePickToolPosition()
	{
		boolean isUp;
		if (pickToolSprite.image == null)
		{
			isUp = true;
		}
		else
		{
			isUp = pickToolSprite.image == pickToolImages[0];
			int midY = boardScene.height >> 1;
			int hh = pickToolSprite.height >> 1;
			if (isUp)
			{
				isUp = pickToolSprite.y + hh < midY + (hh << 1);
			} 
			else
			{
				isUp = pickToolSprite.y + hh < midY - (hh << 1);
			}
		}

		if (isUp)
		{
			pickToolSprite.setImages(pickToolImages[0], pickToolImages[0], null);
			// The offsets mark the tool's tip, which the drag code probes for the hole under the
			// tool.
			pickToolSprite.offsetX = Desktop.scale(-5);
			pickToolSprite.offsetY = Desktop.scale(-5);
		} 
		else
		{
			pickToolSprite.setImages(pickToolImages[1], pickToolImages[1], null);
			pickToolSprite.offsetX = Desktop.scale(-5);
			pickToolSprite.offsetY = Desktop.scale(5);
		}
	}

	public final boolean drawFocus(ItemList scene, Frame focusedItem, float time)
	{
		// The tool buttons and the T-pad get no focus mark.
		if (focusedItem == pickToolButton || focusedItem == tPadButton
			|| focusedItem == pickToolSprite || focusedItem.name.indexOf("sptTPadBtn") != -1)
		{
			return true;
		}
		
		return super.drawFocus(scene, focusedItem, time);
	}

	/**
	 * Reset needs no extra work here, even for the game template.
	 */
	public final void onReset()
	{
		String templateName = this.getTemplateName();

		if (templateName.indexOf("GameCanvas.txt") != -1)
		{
		}
	}

	/**
	 * Code 0 handles a click on the focused item, code 1 starts a pick-tool drag, and code 3
	 * continues a drag. x and y are the pointer coordinates.
	 */
	public final void onButtonPressed(Widget w, int code, int x, int y)
	{
		if (code == 0)
		{
			Frame focusedItem = getFocusedSprite();

			if (focusedItem == null) 
			{
				return;
			}
			String s = focusedItem.name.toString();
			if (s.indexOf("sptHole") != -1)
			{
				// Hole taps count only while board.animating is set. This flag also gates every
				// other selection path in this class.
				if (board.animating)
				{
					selectedHole = focusedItem;
					board.onSelection();
				}
			} 
			else if (s.indexOf("sptTPadBtn") != -1)
			{
				Frame selectedHole = boardScene.selected;
				// With nothing selected, a T-pad press only moves the selection to the exit
				// button.
				if (selectedHole == null)
				{
					boardScene.selected = boardScene.getItem("btnExit");
					return;
				} 
				
				Desktop desktop = Application.desktop;

				if (selectedHole.name.indexOf("sptHole") != -1)
				{
					Hole hole = board.holeOf(selectedHole);

					// The centre button resends key code 8 as a type-0 key, which the keypad path
					// then handles on the selected hole.
					if (s.compareTo("sptTPadBtnC") == 0)
					{
						Application.desktop.sendKey(0, desktop.getKeyCode(8));
						return;
					}

					Hole target = null;

					if (s.compareTo("sptTPadBtnL") == 0)
					{
						target = hole.left();
					} 
					else if (s.compareTo("sptTPadBtnR") == 0)
					{
						target = hole.right();
					} 
					else if (s.compareTo("sptTPadBtnUL") == 0)
					{
						target = hole.upLeft();
					} 
					else if (s.compareTo("sptTPadBtnUR") == 0)
					{
						target = hole.upRight();
					} 
					else if (s.compareTo("sptTPadBtnLL") == 0)
					{
						target = hole.downLeft();
					} 
					else if (s.compareTo("sptTPadBtnLR") == 0)
					{
						target = hole.downRight();
					}

					// A move succeeds only onto an existing, unblocked neighbour. Otherwise the
					// selection stays where it is.
					if (target != null && !target.blocked)
					{
						boardScene.selected = target.view;
						refresh();
					}
				}
				else  // 传递到选定控件上
				{
					// When the selection is not a hole, the pad emulates keys. Both upper
					// diagonals send action 1, both lower diagonals send action 6, and left and
					// right send 2 and 5.
					int pressedKey = 0;
					if (s.compareTo("sptTPadBtnC") == 0)
					{
						int key = Application.desktop.getKeyCode(8);  // to center
						Application.desktop.sendKey(0, key);
						return;
					}
					if (s.compareTo("sptTPadBtnL") == 0)
					{
						pressedKey = desktop.getKeyCode(2);
					} 
					else if (s.compareTo("sptTPadBtnR") == 0)
					{
						pressedKey = desktop.getKeyCode(5);
					} 
					else if (s.compareTo("sptTPadBtnUL") == 0 || s.compareTo("sptTPadBtnUR") == 0)
					{
						pressedKey = desktop.getKeyCode(1);
					} 
					else if (s.compareTo("sptTPadBtnLL") == 0 || s.compareTo("sptTPadBtnLR") == 0)
					{
						pressedKey = desktop.getKeyCode(6);
					}
					
					Application.desktop.sendKey(1, pressedKey);
				}
			} 
			else
			{
				if (focusedItem == undoButton)
				{
					board.undoMoves();
				}
				else if (focusedItem == pickToolButton)
				{
					setPickToolEnabled(true);
					setTPadEnabled(false);
				} 
				else if (focusedItem == tPadButton)
				{
					setTPadEnabled(true);
					setPickToolEnabled(false);
				} 
				else if (focusedItem == pickToolSprite)
				{
					// Tapping the tool itself acts like choosing the hole currently selected under
					// it.
					Frame selectedHole = boardScene.selected;
					if (selectedHole != null && selectedHole.name.indexOf("sptHole") != -1)
					{
						if (board.animating)
						{
							this.selectedHole = selectedHole;
							board.onSelection();
						}
					}
				} 
				else
				{
					super.onButtonPressed(w, code, x, y);
				}
			}
		} 
		else if (code == 1)
		{
			Frame focusedItem = getFocusedSprite();
			if (focusedItem == pickToolSprite)
			{
				// The press point and the tool's starting position are stored, so code 3 moves the
				// tool by the pointer's total displacement rather than step by step.
				pressX = x;
				pressY = y;
				dragStartX = pickToolSprite.x;
				dragStartY = pickToolSprite.y;
				boolean imageUp = pickToolSprite.image == pickToolImages[0];
				// hitTest is cleared only for the itemAt probe, so the probe finds what lies under
				// the tool's tip rather than the tool. With the down image the tip is near the
				// bottom, height minus scale(3) below the offset point.
				pickToolSprite.hitTest = 0;
				focusedItem =
					boardScene.itemAt(
					pickToolSprite.x + pickToolSprite.offsetX,
					pickToolSprite.y + pickToolSprite.offsetY + (imageUp ? 0 : (pickToolSprite.height - Desktop.scale(3))));
				pickToolSprite.hitTest = 1;

				if (focusedItem != null
					&& focusedItem.name.indexOf("sptHole") != -1
					&& board.animating
					&& boardScene.selected != focusedItem)
				{
					boardScene.selected = focusedItem;
				}
			}
		} 
		else if (code == 3)
		{
			Frame focusedItem = getFocusedSprite();
			if (focusedItem == pickToolSprite)
			{
				int offsetX = x - pressX;
				int offsetY = y - pressY;

				// Example: a press at 100 and a drag to 103 with dragStartX 50 gives newX 53. The
				// tool moves only if that differs from its current x by more than scale(1) on
				// either axis, which skips redraws for jitter.
				int newX = dragStartX + offsetX;
				int newY = dragStartY + offsetY;
				int threshold = Desktop.scale(1);
				if (MathUtil.abs(newX - pickToolSprite.x) > threshold || MathUtil.abs(newY - pickToolSprite.y) > threshold)
				{
					pickToolSprite.setPosition(newX, newY);
					// The move happens before the image is re-chosen, so the hysteresis in
					// updatePickToolPosition sees the new y.
					updatePickToolPosition();
					boolean imageUp = pickToolSprite.image == pickToolImages[0];
					pickToolSprite.hitTest = 0;

					focusedItem = boardScene.itemAt(
						pickToolSprite.x + pickToolSprite.offsetX,
						pickToolSprite.y + pickToolSprite.offsetY + (imageUp ? 0 : (pickToolSprite.height - Desktop.scale(3))));
					pickToolSprite.hitTest = 1;

					if (focusedItem != null
						&& focusedItem.name.indexOf("sptHole") != -1
						&& board.animating
						&& boardScene.selected != focusedItem)
					{
						boardScene.selected = focusedItem;
					}
					refresh();
				}
			} 
			else
			{
				// 拖动经过的棋孔成为选中项
				focusedItem = boardScene.itemAt(x - boardScene.offsetX, y - boardScene.offsetY);
				if (focusedItem != null
					&& focusedItem.name.indexOf("sptHole") != -1
					&& board.animating
					&& boardScene.selected != focusedItem)
				{
					boardScene.selected = focusedItem;
					refresh();
				}
			}
		} 
	}

	/**
	 * Infers a turning sense from consecutive directions. Left after down or right after up sets
	 * clockwise. Right after down or left after up clears it. Any other action, including
	 * non-directions, only updates lastDirection. Example: down then left, then up makes
	 * findNearestSprite try upRight first.
	 */
	public final void onButtonPressed(Widget w, int keyCode, int gameAction)
	{
		if (keyCode == 0)
		{
            int action = getGameAction(gameAction);
            // 2/5/1/6 对应 T-pad 的左/右/上/下
            if (action == 2 || action == 5 || action == 1 || action == 6)
            {
                if ((action == 2 && lastDirection == 6)
                    || (action == 5 && lastDirection == 1))
                {
                    clockwise = true;
                }
                else
                    if ((action == 5 && lastDirection == 6)
                        || (action == 2 && lastDirection == 1))
                {
                    clockwise = false;
                }
            }
            lastDirection = action;
		}
		super.onButtonPressed(w, keyCode, gameAction);
	}

	private void setPickToolEnabled(boolean enabled)
	{
		pickToolSprite.visible = enabled;
	}

	private void setTPadEnabled(boolean enabled)
	{
		tPadSprite.visible = enabled;
		boardScene.getItem("sptTPadBtnUL").visible = enabled;
		boardScene.getItem("sptTPadBtnUR").visible = enabled;
		boardScene.getItem("sptTPadBtnLL").visible = enabled;
		boardScene.getItem("sptTPadBtnLR").visible = enabled;
		boardScene.getItem("sptTPadBtnL").visible = enabled;
		boardScene.getItem("sptTPadBtnR").visible = enabled;
		boardScene.getItem("sptTPadBtnC").visible = enabled;
	}

	/**
	 * Hides the tool button and blanks the tool image. When the sprite's state is 1, savedImage is
	 * cleared instead of image. enableInput reverses this by saving a present image or restoring
	 * the saved one.
	 */
	public final void disableInput()
	{
		pickToolButton.visible = false;
		if (pickToolSprite.state == 1)
		{
			pickToolSprite.savedImage = null;
		} 
		else
		{
			pickToolSprite.image = null;
		}
	}

	public final void enableInput()
	{
		pickToolButton.visible = true;
		if (pickToolSprite.image != null)
		{
			pickToolSprite.savedImage = pickToolSprite.image;
		} 
		else
		{
			pickToolSprite.image = pickToolSprite.savedImage;
		}
	}

	/**
	 * Hides the pad button and blanks the pad image. enableTPad restores the image from
	 * savedImage.
	 */
	public final void disableTPad()
	{
		tPadButton.visible = false;
		tPadSprite.image = null;
	}

	public final void enableTPad()
	{
		tPadButton.visible = true;
		tPadSprite.image = tPadSprite.savedImage;
	}

	public final void onMessageCode(String messageType, int messageCode)
	{
		// Game-over and play-again dialogs: answer 1 restarts the board, and any other answer
		// quits as a player exit. All other messages go to the base scene.
		if (messageType.indexOf("GAME_OVER_") != -1 || messageType.compareTo("MSG_PLAY_AGAIN") == 0)
		{
			if (messageCode == 1)  // 开始新游戏
			{
				board.restart();
				return;
			} 
			else
			{
				quit(GenericApp.QUIT_BYPLAYER);
				return;
			}
		}
		super.onMessageCode(messageType, messageCode);
	}

	public final void setVisible(boolean value)
	{
		// The board state is refreshed before the base scene changes visibility.
		board.updateBoard();
		super.setVisible(value);
	}

	/**
	 * Draws the path sprite once for each move marker. The list holds holes in (from, to) pairs,
	 * so a size of 5 draws 2 markers and the odd last entry is ignored. board.currentPath is shown
	 * only when board.path is empty.
	 */
	public final boolean handle(Frame sprite, Object target, boolean prerender, int id, int user, float time, boolean zoom)
	{
		FrameList as = board.path;
		int scount = as.size;
		if (scount == 0 && board.currentPath != null && board.currentPath.size != 0)
		{
			as = board.currentPath;
			scount = as.size;
		}

		for (int i = 0; i < (scount >> 1); i++)
		{
			Hole prev = (Hole)as.get((i << 1));
			Hole hole = (Hole)as.get((i << 1) + 1);

			Frame prevSprite = prev.view;
			int px = prevSprite.x;
			int py = prevSprite.y;
			int x = hole.view.x;
			int y = hole.view.y;

			// Direction is read from screen positions, where y grows downward: 0 right, 1
			// up-right, 2 up-left, 3 left, 4 down-left, 5 down-right. It also indexes the marker
			// image arrays.
			int direction = -1;
			if (x > px && y < py)
			{
				direction = 1;
			} 
			else if (x < px && y < py)
			{
				direction = 2;
			} 
			else if (x < px && y == py)
			{
				direction = 3;
			} 
			else if (x > px && y == py)
			{
				direction = 0;
			} 
			else if (x > px && y > py)
			{
				direction = 5;
			} 
			else if (x < px && y > py)
			{
				direction = 4;
			}

			int c = hole.column;
			int r = hole.row;

			// 目标与起点相邻则为普通步，否则为跳步
			boolean isJump = true;

			// A step counts as a normal move only when the target matches one of the six
			// neighbours of prev by column and row.
			if ((prev.upRight() != null && prev.upRight().column == c && prev.upRight().row == r)
				|| (prev.upLeft() != null && prev.upLeft().column == c && prev.upLeft().row == r)
				|| (prev.left() != null && prev.left().column == c && prev.left().row == r)
				|| (prev.right() != null && prev.right().column == c && prev.right().row == r)
				|| (prev.downLeft() != null && prev.downLeft().column == c && prev.downLeft().row == r)
				|| (prev.downRight() != null && prev.downRight().column == c && prev.downRight().row == r))
			{
				isJump = false;
			}

			AnimatedImage image = isJump ? jumpMarkerImages[direction] : moveMarkerImages[direction];
			// Marker textures are loaded lazily on first use and cached in the per-direction
			// arrays for later draws.
			if (image == null)
			{
				int m = direction;
				boolean jump = isJump;

				AnimatedImage[] images = jump ? jumpMarkerImages : moveMarkerImages;
				String name = jump ? "jump" : "move";

				String path = "marker/" + name + "/X1/" + name + "" + m + ".png; " +
					"marker/" + name + "/X2/" + name + "" + m + ".png; " +
					"marker/" + name + "/X3/" + name + "" + m + ".png";
				images[m] = textures.loadEntry(game.gameBase, path, false);
				image = images[m];
			}

			// The marker size comes from the frame size divided by playbackRate, then scaled. The
			// marker is centred on the from-hole, so it sits between the two holes only through
			// the image's own art.
			sprite.setSize(Desktop.scale(image.frameWidth / image.playbackRate), Desktop.scale(image.frameHeight / image.playbackRate));
			sprite.setPosition(
				px + (prevSprite.width >> 1) - (sprite.width >> 1),
				py + (prevSprite.height >> 1) - (sprite.height >> 1));

			sprite.setImages(image, image, null);

			// The sprite position is scene relative, so the board offsets are added for drawing.
			sprite.draw(target, prerender, boardScene.offsetX + sprite.x, boardScene.offsetY + sprite.y, time, zoom);
		}
		return true;
	}

	/**
	 * When a hole is selected, keypad arrows walk the hex grid. Left and right go to direct
	 * neighbours. Up and down take the diagonal preferred by clockwise and fall back to the other
	 * diagonal when it is missing or blocked.
	 */
	public final Frame findNearestSprite(ItemList scene, int gameAction)   // Keypad十字键改移动
	{
		Frame selected = scene.selected;
		if (selected == null || selected.name.indexOf("sptHole") == -1)
		{
			return super.findNearestSprite(scene, gameAction);
		} 
		else
		{
			Hole hole = board.holeOf(selected);
			Hole nextSelHole = null;
			if (gameAction == 2 || gameAction == 5)
			{
				nextSelHole = gameAction == 2 ? hole.left() : hole.right();
			}
			else if (gameAction == 1 || gameAction == 6)
			{
				if (gameAction == 1)
				{
					nextSelHole = clockwise ? hole.upRight() : hole.upLeft();
					if (nextSelHole == null || nextSelHole.blocked)
					{
						nextSelHole = clockwise ? hole.upLeft() : hole.upRight();
					}
				}
				else
				{
					nextSelHole = clockwise ? hole.downLeft() : hole.downRight();
					if (nextSelHole == null || nextSelHole.blocked)
					{
						nextSelHole = clockwise ? hole.downRight() : hole.downLeft();
					}
				}
			}

			if (nextSelHole != null && !nextSelHole.blocked)
			{
				return nextSelHole.view;
			} 

			// A right press from cells[6][0] or cells[7][1] with no open neighbour jumps to the
			// exit button. Other dead ends use the base scene's nearest-sprite search.
			if (gameAction == 5
				&& selected != null
				&& (selected == board.board.cells[6][0].view || selected == board.board.cells[7][1].view))
			{
				return scene.getItem("btnExit");
			}
			else
			{
				return super.findNearestSprite(scene, gameAction);
			}
		}
	}
}
