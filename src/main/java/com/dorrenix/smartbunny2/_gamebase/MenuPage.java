/*
 * Menu canvas whose behaviour depends on the loaded template. For the main entry it sets up the
 * menu list, the version text and hidden entries; for the score board it lays out the table, and
 * for the exit page it sets the title. Button releases on the focused main-menu item start the
 * game, open the exit page or quit. Selection changes give the selected button state 1, and
 * updateTransition turns that state into a per-button offset that drives a sine wobble of its
 * text.
 */
package com.dorrenix.smartbunny2._gamebase;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.ButtonListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Widget;
import com.dorrenix.smartbunny2.chinesecheckers.CheckersGame;

import unnamed.ActionHandler;
import unnamed.Frame;
import unnamed.FrameList;
import unnamed.ItemList;
import unnamed.ScoreBoard;
import unnamed.Scene;
import unnamed.SceneCanvas;
import unnamed.TextBuffer;
import unnamed.MathUtil;
import unnamed.Skin;

public class MenuPage extends SceneCanvas implements ActionHandler, ButtonListener, Skin {
	public GenericApp game;

	// 選單動畫累計時間
	private static float elapsed = 0.0f;

	public MenuPage(GenericApp game) {
		super();
		this.game = game;
		normalizeTextures = true;
		currentCanvas = this;
	}

	public final void onBeforeLoad() { // 只有第一次執行
		if (getDocument().get("LOADED_CHECKE") == null) {
			game.setGolbalTemplateVariables(this);
		}
	}

	public void onLoaded() {
		String tpl = getTemplateName();
		if (tpl.indexOf("MainEntry.txt") != -1) {
			ItemList list = (ItemList) getScene("MainMenu");
			// The initially selected item starts in state 1 so updateTransition animates it; this
			// page becomes the list's listener and skin.
			list.selected.state = 1;
			list.listener = this;
			list.skin = this;

			// 設定版本
			Frame txtVersion;
			if ((txtVersion = getSprite("txtVersion")) != null) {
				Object var = this.getDocument().get("Version");
				String ver = (var == null ? null : var.toString());
				// With a Version entry of 1.2 in the trial edition the text is "Version 1.2
				// (Trial)"; without the entry the number defaults to 1.0.
				txtVersion.setText(Application.LT_TEXT("VERSION", "Version") + " " + (ver == null ? "1.0" : ver) + " " + (game.isTrialEdition ? Application.LT_TEXT("TRIAL", "(Trial)") : ""));
			}
			// 是否廢除某個選單
			Frame btnGameOption = list.getItem("btnGameOption");
			Frame btnScoreBoard = list.getItem("btnScoreBoard");
			Frame btnExit = list.getItem("btnExit");
			// Spacing is measured before any row moves, so both removals shift rows by the same
			// amount: with options at y 100 and the score board at 140 the spacing is 40, and with
			// both hidden the exit row moves up 80.
			int rowSpacing = btnScoreBoard.y - btnGameOption.y;
			if (!game.needGameSetting) {
				btnGameOption.visible = false;
				btnScoreBoard.y -= rowSpacing;
				btnExit.y -= rowSpacing;
			}
			if (!game.needScoreBoard) {
				btnScoreBoard.visible = false;
				btnExit.y -= rowSpacing;
			}

		} else if (tpl.indexOf("ScoreBoard.txt") != -1) {
			String[] pField = {"name", "score", "date"};
			String[] pTitle = {"Name", "Score", "Date"};
			int[] pWidthSizes = {120, 80, 100};
			// Three columns for name, score and date, 120, 80 and 100 wide.
			ScoreBoard.setup(this.getSprite("sptScoreBoard"), 3, pField, pTitle, pWidthSizes, null, null);
		} else if (tpl.indexOf("Bye.txt") != -1) {
			ItemList list = (ItemList) getScene("sceneGUI");
			Frame txtTitle;
			txtTitle = list.getItem("txtGameTitle");
			txtTitle.setText("SmartBunny2 - " + Application.getApplicationName());
		}
	}

	public final void onReset() {
	}

	public final void reloadTemplate(TextBuffer file) {
        // Modes 0 and 9 attach CheckersGame to this page before the template is reloaded.
        if (game.transitionMode == 0
                || game.transitionMode == 9) {
            CheckersGame.attachTo(this);
        }
        super.reloadTemplate(file);
	}

	/**
	 * Acts only on code 0 and goes by the focused sprite's name, not by the widget passed in;
	 * names other than the three below are ignored.
	 */
	public final void onButtonClicked(Widget from, int code, int x, int y) {
		if (code != 0) {
			return;
		}
		Frame spr = getFocusedSprite();
		if (spr == null) {
			return;
		}

		// Main Menu
		String parent = spr.name.toString();
		if (parent.compareTo("btnStartGame") == 0) {
			game.startGame();
		} else if (parent.compareTo("btnExit") == 0) {
			// The exit page is loaded before quit() is called.
			loadTemplate(game.commonBase, "Bye.txt");
			quit();
		} else if (parent.compareTo("btnQuitToOS") == 0) {
			Application.exit();
		}
	}

	/**
	 * Only on the main entry page, moves state 1 from the previous selection to the new one for
	 * updateTransition to read.
	 */
	public final void selectionChanged(Frame last, Frame now) {
		String tplName = getTemplateName();
		if (tplName.indexOf("MainEntry.txt") != -1) {
			if (last != null) {
				last.state = 0;
			}
			if (now != null) {
				now.state = 1;
			}
		}
	}

	public final boolean drawFocus(ItemList c, Frame btn, float cx) {
		return true;
	}

	public final void updateTransition(float cx) {
		String tplName = getTemplateName();
		if (tplName.indexOf("MainEntry.txt") != -1) {
			Scene list = getScene("MainMenu");
			FrameList buttons = list.items;
			for (int i = 0, e = buttons.size; i < e; ++i) {
				Frame btn;
				if ((btn = (Frame) buttons.get(i)).animationMode != 0) {
					if (btn.state == 1) {
						// Offset stays between 0 and 10000: a selected button climbs by 20000 per
						// unit of cx (full after 0.5) and a deselected one falls by 10000 (empty
						// after 1.0); e.g. cx 0.1 raises it by 2000.
						if (btn.offset < 10000) {
							btn.offset += (int) (cx * 20000.0f);
							if (btn.offset > 10000) {
								btn.offset = 10000;
							}
						}
					} else {
						if (btn.offset > 0) {
							btn.offset -= (int) (cx * 10000.0f);
							if (btn.offset < 0) {
								btn.offset = 0;
							}
						}
					}
					// The text moves by sin(elapsed*10) times offset*0.0003, cast to int before
					// scaling, so at full offset it swings up to 3 either way and rests at 0 when
					// the offset is 0.
					btn.textOffsetX = (btn.offset == 0 ? 0 : Desktop.scale((int) (MathUtil.sin(elapsed * 10.0f) * btn.offset * 0.0003f)));
				}
			}
			// elapsed is static, so every page shares one wobble phase, and it only advances while
			// the main entry template is shown.
			elapsed += cx;
		}
	}
}
