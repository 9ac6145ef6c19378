/*
 * Base game scene that registers itself as its own command listener, message listener and skin,
 * and turns template events into game actions. When the template loaded is "GameCanvas.txt", it
 * applies the sound setting and places the virtual gamepad next to boardScene. Button presses are
 * dispatched by the focused sprite's name to quit, help or sound actions. Message box answers are
 * turned into quit events handed to GenericApp.exitGame. Focus is drawn with leftIcon, rightIcon
 * or helpIcon when those are set. The scene shares busy, keyMask and paused with SceneCanvas.
 */
package com.dorrenix.smartbunny2._gamebase;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.ButtonListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.PointerListener;
import com.dorrenix.minifc.miniawt.Platform;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.TPadButton;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.minifc.miniawt.Widget;

import unnamed.ActionHandler;
import unnamed.AnimatedImage;
import unnamed.CommandListener;
import unnamed.Frame;
import unnamed.ItemList;
import unnamed.MessageBox;
import unnamed.SceneCanvas;
import unnamed.SoundSettings;
import unnamed.Skin;
import unnamed.TextBuffer;

public class BaseGameScene extends SceneCanvas implements CommandListener, ActionHandler, PointerListener, ButtonListener, Skin {

    private boolean loaded;

    /**
     * boardScene positions the gamepad and selects focus icons; helpScene stays null until the
     * first btnHelp press builds it.
     */
    public GenericApp game;
    public ItemList boardScene, helpScene;

    /**
     * Each icon that is still null makes drawFocus return false, so the scene draws its default
     * focus frame instead.
     */
    public AnimatedImage helpIcon, leftIcon, rightIcon;

    public BaseGameScene(GenericApp app) {
        game = app;
        normalizeTextures = true;
        helpIcon = leftIcon = rightIcon = null;
    }

    /**
     * Compares keyMask before and after the superclass handles the key, and redraws only when the
     * mask changed, the scene is not busy and a virtual pad exists.
     */
    public final void handleKey(int eventType, int keyCode) {

        int prevMask = keyMask;
        super.handleKey(eventType, keyCode);
        if (!busy && prevMask != keyMask) {
            if (Application.desktop.getVirtualTPad() != null) {
                refresh();
            }
        }
    }

    /**
     * Registers this scene for commands and messages; fastNavigation is turned off only when
     * Platform.type is 4.
     */
    public void setup() {
        paused = false;

        TextBuffer.setFlags(64);

        commandListener = this;
        messageListener = this;
        fastNavigation = (Platform.type != 4);

        loaded = false;
    }

    /**
     * Global template variables are applied only while the document has no "LOADED_CHECKE" entry.
     */
    public final void onBeforeLoad() {
        if (getDocument().get("LOADED_CHECKE") == null) {
            game.setGolbalTemplateVariables(this);
        }
    }
    
    /**
     * Runs its setup only for templates whose name contains "GameCanvas.txt". The pad is placed
     * 230 unscaled units past the board's offset: below it when orientation is 0, otherwise to its
     * right.
     */
    public void onLoaded() {
        String currentScreen = getTemplateName();
        if (currentScreen.indexOf("GameCanvas.txt") != -1) {
            applySoundSetting();
            if (game.needVirtualTPad) {
                // setup GamePad
                if (ScreenInfo.orientation == 0) {
                    layoutHud(0, false, 0,
                            Desktop.unscale(boardScene.offsetY) + 230,
                            15, 15, 15, 15, 30, 30);
                } else {
                    layoutHud(0, false,
                            Desktop.unscale(boardScene.offsetX) + 230, 0,
                            15, 15, 15, 15, 30, 30);
                }
            }
        }
    }

    public final void onButtonClicked(Widget widget, int code, int x, int y) {
        onButtonPressed(widget, code, x, y);
    }

    public final void onPointerPressed(Widget widget, int x, int y) {
        handlePointerPressed(widget, x, y);
    }

    /**
     * Runs only on the game canvas. Sprites with id below 1000 get state 0 when they lose focus
     * and state 1 when they gain it; ids of 1000 and above keep their state.
     */
    public final void selectionChanged(Frame focused, Frame current) {
        String currentScreen = getDocument().getPath();
        if (currentScreen.indexOf("GameCanvas.txt") != -1) {
            if (focused != null) {
                if (focused.id < 1000) {
                    focused.state = 0;
                }
			}
			if (current != null) {
				if (current.id < 1000) {
					current.state = 1;
				}
			}
		}
	}

    /**
     * Styling happens once per message screen: the first call, made while screen.listener is null,
     * attaches this scene and sets colors, so later calls leave the screen unchanged.
     */
    public final void onMessage(String messageCode) {
        ItemList screen = MessageBox.getCurrentScreen();
        if (screen.listener == null) {
            screen.listener = this;
            screen.skin = this;
            
            Frame messageText = MessageBox.getMessageWidget(),
                    titleText = MessageBox.getTitleWidget(),
                    button1 = MessageBox.getButton(1),
                    button2 = MessageBox.getButton(2),
                    button0 = MessageBox.getButton(0);
            
            button1.color = button2.color = button0.color = 0xffffff;
            
            // The text and border colors are values passed through Desktop.scale.
            int textColor = Desktop.scale(0x0d);
            
            messageText.textColor = titleText.textColor = button1.textColor
                    = button2.textColor = button0.textColor = textColor;
            
            int borderColor = Desktop.scale(0x03);
            button0.borderColor = button2.borderColor = button1.borderColor = borderColor;
        }
    }

    /**
     * For MSG_QUIT_GAME only code 1 quits, and any other code just redraws. For GAME_OVER_ codes
     * "WON" is checked before "LOST", and anything else counts as a tie: "GAME_OVER_LOST" gives
     * QUIT_LOST. Other message codes are ignored.
     */
    public void onMessageCode(String messageCode, int code) {
        if (messageCode.compareTo("MSG_QUIT_GAME") == 0) {
            if (code == 1) {
                // quit now
                quit(GenericApp.QUIT_BYPLAYER);
            } else {
                // cancel quit
                refresh();
            }
        } else if (messageCode.indexOf("GAME_OVER_")!= -1) {
            int e;
            if (messageCode.indexOf("WON") != -1) {
                e = GenericApp.QUIT_WON;
            } else if (messageCode.indexOf("LOST") != -1) {
                e = GenericApp.QUIT_LOST;
            } else {
                e = GenericApp.QUIT_TIE;
            }
            quit(e);
        } else if (messageCode.compareTo("TRIAL_OVER") == 0) {
            quit(GenericApp.QUIT_TRIAL_OVER);
        }
    }

    public void onButtonPressed(Widget widget, int code, int x, int y) {
        Frame focused = getFocusedSprite();
        // The action follows the focused sprite's name, not the widget or code passed in, so a press
        // with no focused sprite fails here.
        String tag = focused.name.toString();
        // Opens a two-button confirmation whose answer comes back through onMessageCode as
        // "MSG_QUIT_GAME".
        if (tag.compareTo("btnExit") == 0) {
            // exit
            releaseResources();
            MessageBox.show(this, Application.LT_TEXT("QUIT_GAME", "Quit Game Now?"), Application.getApplicationName(),
                    "MSG_QUIT_GAME",
                    2, this);
        } else if (tag.compareTo("btnHelp") == 0) {
            // help
            if (helpScene == null) {
                // Help.txt is loaded into the document, and GameCanvas.txt is then reloaded before
                // sceneHelp is looked up. Later presses reuse the cached helpScene.
                loadTemplate(game.gameBase,"Help.txt", false);
                getDocument().reloadTemplate(game.gameBase,"GameCanvas.txt");
                helpScene = (ItemList) getScene("sceneHelp");
                helpScene.skin = this;
            }
            releaseResources();
            helpScene.shown = true;
        } else if (tag.compareTo("btnSound") == 0) {
            applySoundSetting();
        } else if (tag.compareTo("btnHelpClose") == 0) {
            // helpScene is set only by an earlier btnHelp press.
            helpScene.shown = false;
            refresh();
        }
    }

    /**
     * Empty hook reached through onPointerPressed; subclasses override it.
     */
    public void handlePointerPressed(Widget widget, int x, int y) {
    }

    /**
     * Sound is enabled when btnSound has no status. The click plays only on the path that disables
     * sound, before the setting changes.
     */
    private void applySoundSetting() {
        // applies the state of the sound button
        boolean newState = !hasStatus("btnSound");
        if (!newState) {
            Application.speaker.playClick();
        }
        SoundSettings.setEnabled(newState);
    }

    /**
     * Plays a click, clears busy and redraws; it runs before dialogs, the help screen and
     * quitting.
     */
    private void releaseResources() {
        Application.speaker.playClick();
        busy = false;
        refresh();
    }

    /**
     * Sets the pad colors, resets its state and moves its origin to the scaled offsets. It then
     * hides the track pad, resizes the five buttons to 30 scaled units and arranges them in a row
     * (portrait) or a column (landscape).
     */
    private static void layoutHud(int type,
            boolean auto, int offsetX, int offsetY,
            int leftMargin, int hSpacing, int rightMargin,
            int vMargin, int trackWidth, int trackHeight) {
        // display GamePad
        Application.desktop.setColors(0x808080, 0xFF0000, 0x000000, 0x000000, 0x00FFFF);
        VirtualTPad pad = Application.desktop.getVirtualTPad();

        TPadButton trackPad = pad.findButton(1),
                btnStart = pad.findButton(2),
                btnSelect = pad.findButton(4),
                btnA = pad.findButton(8),
                btnB = pad.findButton(16),
                btnC = pad.findButton(32);

        pad.setState(0);
        pad.originX = Desktop.scale(offsetX);
        pad.originY = Desktop.scale(offsetY);

        // layout
        trackPad.visible = false;

        int width = Desktop.scale(30);
        // Keeps the track pad's ratio to the start button: width 60 and start width 40 with a new
        // width of 30 give 60*30/40 = 45. This needs btnStart's old width, so it must run before
        // the next line overwrites it.
        trackPad.width = (int) (1.0F * trackPad.width * width / btnStart.width);
        btnStart.width = btnSelect.width = btnA.width = btnB.width = btnC.width = width;
        int height = Desktop.scale(30);
        trackPad.height = (int) (1.0F * trackPad.height * height / btnStart.height);
        btnStart.height = btnSelect.height = btnA.height = btnB.height = btnC.height = height;
        
        final boolean portrait = ScreenInfo.orientation == 0;
        
        // The slots are space + k*step for k = 0..5, in the order start, select, C, A, B, track
        // pad. At scale 1, step is 45 and the x values are 15, 60, 105, 150, 195, 240. The track
        // pad is centered across the button row.
        if (portrait) {
            int space = Desktop.scale(15),
                    step = btnStart.width + Desktop.scale(15);
            btnStart.x = space + 0;
            btnSelect.x = space + step;
            btnC.x = space + (step << 1);
            btnA.x = space + step * 3;
            btnB.x = space + (step << 2);
            trackPad.x = space + step * 5;
            space = Desktop.scale(15);
            trackPad.y = space + ((btnStart.height - trackPad.height) >> 1);
            btnStart.y = btnSelect.y = btnC.y = btnA.y = btnB.y = space;
        } else {
            int space = Desktop.scale(15),
                    step = btnStart.width + Desktop.scale(15);
            btnStart.y = space + 0;
            btnSelect.y = space + step;
            btnC.y = space + (step << 1);
            btnA.y = space + step * 3;
            btnB.y = space + (step << 2);
            trackPad.y = space + step * 5;
            space = Desktop.scale(15);
            trackPad.x = space + ((btnStart.width - trackPad.width) >> 1);
            btnStart.x = btnSelect.x = btnC.x = btnA.x = btnB.x = space;
        }
    }

    /**
     * On the board, sprites with id 1000 or more use rightIcon (mode 2) and the others use
     * leftIcon (mode 1); the help scene uses helpIcon (mode 0). Returns true when the hint was
     * drawn.
     */
    public boolean drawFocus(ItemList scene, Frame sprite, float time) {
        if (scene == boardScene) {
            if (sprite.id >= 1000) {
                if (rightIcon != null) {
                    drawHint(scene, sprite, rightIcon, 2);
                    return true;
                }
            } else {
                if (leftIcon != null) {
                    drawHint(scene, sprite, leftIcon, 1);
                    return true;
                }
            }
        } else if (scene == helpScene) {
            if (helpIcon != null) {
                drawHint(scene, sprite, helpIcon, 0);
                return true;
            }
        } else if (scene == MessageBox.getCurrentScreen()) {
            // The message box gets no focus mark.
            return true;
        }
        // False lets the scene draw its own focus frame.
        return false;
    }

    /**
     * A fixed scene draws at absolute coordinates; otherwise the scene's scroll offsets are added.
     * Modes 1 and 2 center the scaled frame over the sprite: w 40 and sprite width 30 give x =
     * sprite.x - 5.
     */
    private static void drawHint(ItemList scene, Frame sprite, AnimatedImage animation, int mode) {
        final boolean absolute = scene.fixed;
        int offsetX, offsetY;
        offsetX = absolute ? 0 : scene.offsetX;
        offsetY = absolute ? 0 : scene.offsetY;

        int w, h;
        w = h = 0;

        int x, y;
        x = y = 0;

        if (mode == 2) {
            // Frame size is divided by playbackRate with integer division before scaling.
            w = Desktop.scale(animation.frameWidth / animation.playbackRate);
            h = Desktop.scale(animation.frameHeight / animation.playbackRate);
            x = offsetX + sprite.x - ((w - sprite.width) >> 1);
            y = offsetY + sprite.y - ((h - sprite.height) >> 1);
        } else if (mode == 1) {
            w = Desktop.scale(animation.frameWidth / animation.playbackRate);
            h = Desktop.scale(animation.frameHeight / animation.playbackRate);
            x = offsetX + sprite.x - ((w - sprite.width) >> 1);
            y = offsetY + sprite.y - ((h - sprite.height) >> 1);
        } else if (mode == 0) {
            // The help hint is at least 32 scaled units wide and sits under the sprite,
            // overlapping its bottom edge by 3 scaled units.
            w = Math.max(sprite.width, Desktop.scale(0x20));
            h = Desktop.scale(animation.frameHeight / animation.playbackRate);
            x = offsetX + sprite.x - ((w - sprite.width) >> 1);
            y = offsetY + sprite.y + sprite.height - Desktop.scale(0x03);
        }
        // The unscaled draw is used only when the computed size equals the raw frame size.
        if (w == animation.frameWidth && h == animation.frameHeight) {
            animation.currentImage.draw(scene.getGraphics(), x, y);
        } else {
            animation.currentImage.draw(scene.getGraphics(), x, y, w, h);
        }
    }

    public final void setSpriteVisible(Frame sprite, boolean visible) {
        super.setSpriteVisible(sprite, visible);
    }

    /**
     * Click and redraw come first, then the desktop is released, and only then is the event passed
     * to GenericApp.exitGame.
     */
    public final void quit(int event) {
        releaseResources();
        Application.desktop.release();
        game.exitGame(event);
    }
}
