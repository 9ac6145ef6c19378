/*
 * Base for a game application that owns a menu page (pPage) and a game canvas (pCanvas) and
 * switches the desktop between them. onCreate sets up shared dialog styles and the language table,
 * then reads the command line to start the game at once or to open a start page. startGame unloads
 * the menu and loads the game canvas. exitGame either asks for a name for the score board or
 * returns to a page through quitToPage, which reloads the menu via gotoPage. A subclass must
 * assign pPage and pCanvas before onCreate, which calls methods on both.
 */
package com.dorrenix.smartbunny2._gamebase;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.ColorUtil;
import unnamed.MessageBox;
import unnamed.PropertiesFile;
import unnamed.Frame;
import unnamed.InputPad;
import unnamed.ScoreBoard;
import unnamed.SceneCanvas;
import unnamed.SettingsTable;
import unnamed.TextBuffer;
import unnamed.AppListener;

public abstract class GenericApp extends Application implements AppListener {
//	關閉程式時的 reason code

    public static final int QUIT_BYPLAYER = 0;
    /**
     * Any reason other than QUIT_BYPLAYER and QUIT_TRIAL_OVER lets exitGame offer a score-board
     * entry.
     */
    public static final int QUIT_WON = 1;
    public static final int QUIT_LOST = 2;
    public static final int QUIT_TIE = 3;
    public static final int QUIT_TRIAL_OVER = 4;

//	視窗名稱
    public static final String WINDOW_NAME_PAGE = "PAGE";
    public static final String WINDOW_NAME_CANVAS = "CANVAS";

//	主要子視窗
    public MenuPage pPage;
    public BaseGameScene pCanvas;

    //	畫面範本共用 BASE 路徑
    public String commonBase;
    /**
     * Path prefixes set in onCreate: commonBase is "common/", and gameBase is the application name
     * plus '/'.
     */
    public String gameBase;
//	是否為試玩版

    public boolean isTrialEdition;
//	遊戲需要的設定
    public boolean needGameSetting;
    public boolean needScoreBoard;
    public boolean needVirtualTPad;
    public boolean disableAllAnimation;
    /**
     * -1 by default; MenuPage.reloadTemplate attaches CheckersGame when this is 0 or 9.
     */
    public int transitionMode;
//	遊戲中需要的屬性
    public int score, level;
    public float playTime;
//	細項設定
    public boolean reenterByGotoPage; // 離開遊戲後, 是否要呼叫 gotoPage()
    /**
     * Counted actions a trial edition allows before updateActionCounter reports the limit; 30 by
     * default.
     */
    public int maxTrialAction;
    private int actionCount;

    private SettingsTable commandLine;

    public GenericApp(boolean needGameSetting, boolean needScoreBoard, boolean needVirtualTPad) {
        super();
        this.needGameSetting = needGameSetting;
        this.needScoreBoard = needScoreBoard;
        this.needVirtualTPad = needVirtualTPad;
        this.transitionMode = -1;
//		遊戲設定
        reenterByGotoPage = true;
        maxTrialAction = 30;
//		指令列參數
        commandLine = null;
        disableAllAnimation = false;
    }

    public void onCreate() {
        commonBase = "common/";
        gameBase = getApplicationName() + '/';
//      初始化計算分數的單元
        if (needScoreBoard) {
            // Score-board and input-pad resources are set up only for games that use a score
            // board.
            ScoreBoard.init(6);
            InputPad.setup(
                    commonBase + "/inputpad/",
                    ColorUtil.packRgb(40, 40, 40),
                    "inputpad X1.png; inputpad X2.png; inputpad X3.png",
                    "btn X1.png; btn X2.png; btn X3.png",
                    "btnBig X1.png; btnBig X2.png; btnBig X3.png");
        }

//		對於 InputPad 的設定
        InputPad.app = this;

//		設定訊息框樣式及語言表
        MessageBox.setStyle(
                16777215, 8421504,
                commonBase + "/messagepad/",
                "msgboxframe X1.png; msgboxframe X2.png; msgboxframe X3.png",
                "button X1.png; button X2.png; button X3.png",
                "buttonBright X1.png; buttonBright X2.png; buttonBright X3.png",
                "bitmapfontProp",
                "bitmapfontProp");
        // Loading a language table also switches SceneCanvas.debugMode on.
        Application.setLanguageTable("GUI/", "LanguageTable.txt");
        if (Application.languageTable != null) {
            SceneCanvas.debugMode = true;
        }

        //  設定視窗名稱, 辨別動作來源用
        pPage.setWindowName(WINDOW_NAME_PAGE);
        // The names let handlers tell which window an action came from.
        pCanvas.setWindowName(WINDOW_NAME_CANVAS);

        //  是否為試玩
        GenericApp app = this;
        // Cleared here, so updateActionCounter counts nothing unless the flag is set again later.
        app.isTrialEdition = false;

        //  讀取命令列參數
        String args;
        // Without arguments commandLine stays null and MainEntry.txt is opened.
        if ((args = Application.getCommandLineArguments()) != null) {
            TextBuffer ts = TextBuffer.of(args);
            commandLine = new SettingsTable(ts, ',', ':');
            ts.recycle();
        } else {
            commandLine = null;
        }

        //  載入第一個頁面
        TextBuffer tb;
        // The Action entry as a string, or null when the table or the entry is missing.
        String action = (tb = commandLine != null ? commandLine.getText("Action") : null) != null ? tb.toString() : null;
        String gotoPageFile = "MainEntry.txt";
        if (action != null) {
            // Both checks are substring searches, and startGame takes priority: it loads the game
            // canvas and skips gotoPage.
            if (action.indexOf("startGame") != -1) {
                startGame();
                return;
            }
            if (action.indexOf("gotoPage(") != -1) {
                // Takes the text between the first '(' and the first ')': "gotoPage(Help.txt)"
                // opens Help.txt from commonBase.
                gotoPageFile = action.substring(action.indexOf('(') + 1, action.indexOf(')'));
            }
        }
        gotoPage(commonBase, gotoPageFile);
    }

    public void onTerminate() {
        MessageBox.reset();
    }

    /**
     * With ok and a non-empty name the score is saved and the score-board page shown; otherwise
     * the main entry page opens.
     */
    public void onClose(Frame msgbox, String name, boolean ok, String password) {
        if (ok && name.length() != 0) {
            ScoreBoard.save(name, score, null, null);
            quitToPage("ScoreBoard.txt");
        } else {
            quitToPage("MainEntry.txt");
        }
    }

    /**
     * Unloads the game canvas, loads the template into the menu page with auto formatting and,
     * unless animations are disabled, starts its transition.
     */
    public void gotoPage(String base, String template) {
//      卸下所有子視窗
        unloadWindow(pCanvas);
//      讀取新的畫面
        loadWindow(pPage, base, template, true);
//		畫面轉換動畫
        if (!disableAllAnimation) {
            pPage.startTransition();
        }
    }

    /**
     * The loading flag is set before the template is read, and the window is added to the desktop
     * only afterwards.
     */
    public void loadWindow(SceneCanvas pCanvas, String base, String template, boolean autoFormat) {
        pCanvas.loading = true;
        pCanvas.loadTemplate(base, template, autoFormat);
        Application.desktop.addWindow(pCanvas);
    }

    public void unloadWindow(SceneCanvas pCanvas) {
//		從 Desktop 取下自己
        pCanvas.visible = false;
        // Hides the window and clears its loading flag before unloading it.
        pCanvas.loading = false;
        pCanvas.unload();
    }

    /**
     * The shared header template goes into the canvas first, then GameCanvas.txt from gameBase
     * without auto formatting, then that file's properties into the canvas document.
     */
    public void loadCanvas() {
//		讀取共用的畫面範本
        pCanvas.loadTemplate(commonBase, "header_gamecanvas.txt");
//      讀取主視窗的 template
        loadWindow(pCanvas, gameBase, "GameCanvas.txt", false);
//		讀取相關的資源
        pCanvas.getDocument().loadProperties(gameBase, "GameCanvas.txt");
    }

    public void setGolbalTemplateVariables(SceneCanvas canvas) {
        PropertiesFile r;
        (r = canvas.getDocument()).setValue("APP_NAME", getApplicationName());
        // APP_NAME is set before the shared header_golbal.txt properties are merged in.
        r.mergeProperties(commonBase, "header_golbal.txt");
    }

    public void startGame() {
        // Score and trial counter are reset; level and playTime keep their values.
        score = 0;
        resetActionCounter();
        unloadWindow(pPage);
        loadCanvas();
    }

    /**
     * A name is requested only when the reason allows it, the score board is enabled and the score
     * is positive and qualifies; otherwise the main entry page opens directly.
     */
    public void exitGame(int reason) {
//      返回 Title Screen
        if (reason != QUIT_TRIAL_OVER && reason != QUIT_BYPLAYER && ScoreBoard.enabled
                && score > 0 && ScoreBoard.qualifies(score)) {
//          詢問玩家的姓名
            InputPad.showInput(pCanvas, "SCORE_BOARD", null,
                    "", Application.LT_TEXT("ENTER_NAME", "Please enter your name"),
                    10, false);
        } else {
//          直接轉進下一個畫面
            quitToPage("MainEntry.txt");
        }
    }

    public void quitToPage(String entryFile) {
//      轉進指定入口畫面
        if (reenterByGotoPage) {
            // With reenterByGotoPage false nothing is loaded here.
            gotoPage(commonBase, entryFile);
        }
    }

    public boolean updateActionCounter() {
        if (isTrialEdition) {
            // Once the count reaches maxTrialAction, this and every later call return true until
            // resetActionCounter; with the default limit that starts at the 30th call.
            actionCount++;
            return reachedMaxActionCount();
        }
        return false;
    }

    public boolean reachedMaxActionCount() {
        if (actionCount >= maxTrialAction) {
            return true;
        }
        return false;
    }

    public void resetActionCounter() {
        actionCount = 0;
    }

    /**
     * True only when a language table is loaded and its LANGUAGE entry contains CHINESE.
     */
    public boolean useCJK() {
        if (Application.languageTable != null
                && Application.languageTable.getText("LANGUAGE").indexOf("CHINESE") != -1) {
            return true;
        }
        return false;
    }
}
