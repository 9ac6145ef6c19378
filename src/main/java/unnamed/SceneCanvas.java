package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.Widget;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SceneCanvas extends Widget {

    /** 找不到精灵时是否停止向下层场景查找 */
    private boolean wrapFocus = true;

    /** 是否采用快速导航 */
    public boolean fastNavigation = false;

    /** 是否已暂停 */
    public boolean paused = false;

    public boolean normalizeTextures = false;
    
    /** 是否为调试模式 */
    public static boolean debugMode;
    
    public ResourceCache textures = new ResourceCache();
    private FontCache fonts = new FontCache();

    public int keyMask;
    
    /**
     * 是否绘制置入进度
     */
    private boolean drawLoadProgress = true;

    public FrameList scenes = new FrameList(8, "GameCanvas._scenes");

    /** 当前是否模态精灵 */
    public static Frame modalSprite;

    /** 当前选定的精灵 */
    Frame selectedSprite;

    private int defaultTextSize;
    private int defaultTextColor;
    private int defaultTextColorBright;

    private boolean loading;
    private PropertiesFile document;
    private int loadProgress;
    private boolean needsRepaint;
    private TextBuffer progressText = TextBuffer.a_5();
    private FrameList allSprites;

    public final PropertiesFile getDocument() {
        return document;
    }

    private String templateName = "";
    private String templatePath = "";
    private ObjectHashtable textureMap = new ObjectHashtable();
    private ObjectHashtable bitmapFontMap = new ObjectHashtable();

    public final String getTemplateName() {
        return templateName;
    }

    private float transitionProgress;
    private int lastKeyCode;

    public void onBeforeLoad() {
    }

    public void onLoaded() {
    }

    public void onReset() {
    }

    public void updateTransition(float progress) {
    }
    
    private SoundCache sounds = new SoundCache();

    /**
     * 更新加载进度
     */
    private void setLoadProgress(int progress) {
        loadProgress = progress;
        if (drawLoadProgress) {
            m();
        }
    }
    
    public final void drawProgressBar() {
        if (!loading) {
            setScenesVisible(true);
            if (!Desktop.a) {
                return;
            }
        } else if (drawLoadProgress) {
            SceneCanvas canvas = this;
            Font f = Desktop.a_6;

            Graphics g = Application.desktop.a_2();
            int x = canvas.c_3;
            int y = canvas.d_3;
            int H = Desktop.a(18);
            int W = canvas.e * 28 >> 5;
            int X = (canvas.e - W) >> 1;
            int Y = (canvas.f_2 - H) >> 1;
            int w = W * canvas.loadProgress / 100;

            g.setColor(0);
            g.fillRect(x + X + w, y + Y, W - w, H);
            g.setColor(0x808080);
            g.fillRect(x + X, y + Y, w, H);

            g.setColor(0xffffff);
            g.drawRect(x + X, y + Y, W, H);

            g.setFont(f);
            X = x + X;
            Y = y + Y;

            Y += Desktop.a(1);
            canvas.progressText.g(canvas.loadProgress);
            canvas.progressText.b("%");
            char[] ch = (char[]) canvas.progressText.a();
            int off = canvas.progressText.b();
            int len = canvas.progressText.d();
            X += (W + f.charsWidth(ch, off, len)) >> 1;
            g.drawChars(ch, off, len, X, Y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 开始动画转移
     */
    public final void startTransition() {

        frameTimer.a_2();
        transitionProgress = frameTimer.a_2;

        // 转移动画
        updateTransition(transitionProgress);

        setScenesVisible(false);
    }

    /**
     * 更新所有可见场景
     */
    public void setScenesVisible(boolean visible) {
        int n = scenes.a_2;

        for (int i = 0; i < n; i++) {
            Scene scene;
            if ((scene = (Scene) scenes.a(i)).a_2) {
                float t = visible ? 0 : transitionProgress;
                if (scene.b_2) {
                    scene.d();
                } else {
                    scene.a(t);
                }
            }
        }
    }

    public static int getGameAction(int keyCode) {
        int action;
        try {
            action = Application.desktop.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        return action;
    }

    public void handleKey(int eventType, int keyCode) {

        int action = getGameAction(keyCode);
        int bits = 0;
        int v = 0;
        int key;
        switch (key = keyCode) {
        case 35: // '#'
            bits = 1073741824;
            break;
        case 42: // '*'
            bits = Integer.MIN_VALUE;
            break;
        case 48:
            bits = 1048576;
            break;
        case 49:
            bits = 2097152;
            break;
        case 50:
            bits = 4194304;
            break;
        case 51:
            bits = 8388608;
            break;
        case 52:
            bits = 16777216;
            break;
        case 53:
            bits = 33554432;
            break;
        case 54:
            bits = 67108864;
            break;
        case 55:
            bits = 134217728;
            break;
        case 56:
            bits = 268435456;
            break;
        case 57:
            bits = 536870912;
            break;
        default:
            break;
        }
        // The game action is checked after the raw key code, so when a digit key also maps to a
        // game action, the action's bit replaces the digit's bit.
        switch (action) {
        case 1: // UP
            bits = 1;
            v = 2;
            break;
        case 2: // LEFT
            bits = 4;
            v = 8;
            break;
        case 5: // RIGHT
            bits = 8;
            v = 4;
            break;
        case 6: // DOWN
            bits = 2;
            v = 1;
            break;
        case 8: // FIRE
            bits = 16;
            break;
        case 9:
            bits = 32;
            break;
        case 10:
            bits = 64;
            break;
        case 11:
            bits = 128;
            break;
        case 12:
            bits = 256;
            break;
        default:
            break;
        }
        // Event type 1 sets the key's bit and clears the bit of the opposite direction, so UP and
        // DOWN (or LEFT and RIGHT) are never held together in keyMask. Any other event type clears
        // only the key's own bit.
        if (eventType == 1) {
            keyMask |= bits;
            keyMask &= ~v;
        } else {
            keyMask &= ~bits;
        }

        Frame spr;
        int nav = action;

        boolean fastNavKey = nav == 2
                || nav == 5
                || nav == 1
                || nav == 6
                || nav == 8;

        SceneCanvas canvas = this;
        // A repeat of the last key is ignored unless it is a release (event type 0), or a
        // direction or FIRE key while fastNavigation is on. This stops a held shortcut key from
        // firing again.
        if (key != canvas.lastKeyCode
                || eventType == 0
                || fastNavKey
                && canvas.fastNavigation) {
            // Scenes are searched from the last one added down to the first, so the topmost
            // visible scene gets the key first.
            for (int i = canvas.scenes.a_2 - 1; i >= 0; i--) {
                Scene scene;
                if ((scene = (Scene) canvas.scenes.a(i)).a_2) {
                    // 索引模式的场景按精灵的快捷键导航
                    boolean isList = ((ItemList) scene).h == 0;
                    if (isList) {
                        FrameList sprs = scene.a_4;
                        for (int k = 0, m = sprs.a_2; k < m; k++) {
                            spr = (Frame) sprs.a(k);
                            int spriteKey = spr.D;
                            // A sprite's shortcut matches either the raw key code or the game
                            // action number, so an index of LEFT (2) works on both the key and the
                            // action.
                            if (spr.a && spr.C != 0 && spriteKey != 0
                                    && (spriteKey == key || spriteKey == nav)) {
                                canvas.selectSprite(spr, eventType == 0 ? 0 : 1);
                                canvas.keyMask = 0;
                                // lastKeyCode is reset to 0 on release so that the next press of
                                // the same key is handled again.
                                canvas.lastKeyCode = eventType == 0 ? 0 : key;
                                return;
                            }
                        }
                    } else if (fastNavKey) {
                        ItemList list = (ItemList) scene;
                        if (nav == 8) {
                            spr = list.a_9;
                            if (spr != null && spr.a) {
                                canvas.selectSprite(spr, eventType == 0 ? 0 : 1);
                            }
                        } else if (modalSprite == null) {
                            // 按下方向键时移动焦点
                            if (eventType == 1
                                    && (spr = canvas.findNearestSprite(list, nav)) != null)
                                list.setSelected(spr, true);
                        }
                    }

                    // 只处理最上层的可见场景
                    if (canvas.wrapFocus || !isList) {
                        canvas.lastKeyCode = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * 查找指定方向上最近的节点
     */
    public Frame findNearestSprite(ItemList scene, int keyCode) {
        Frame spr;
        int centerXI;
        int centerYI;
        Frame selectedSpr = scene.a_9;
        if (selectedSpr != null) {
            centerXI = selectedSpr.a_2 + (selectedSpr.d >> 1);
            centerYI = selectedSpr.b_5 + (selectedSpr.e >> 1);
        } else {
            // Without a current selection the reference point is placed above and left of the
            // origin, so moving RIGHT or DOWN can pick a first sprite while LEFT and UP find
            // nothing.
            centerXI = -16;
            centerYI = -16;

        }
        FrameList sprs = scene.a_4;
        int n = sprs.a_2;
        Frame bestSprite = null;
        int bestDistance = Integer.MAX_VALUE;
        // xyRatio is the scene's weight for the off-axis distance, clamped to 0..100. Example:
        // with ratio 2, a sprite 30 px across and 10 px off-axis scores 30 + 10 * 2 = 50.
        int xyRatio = MathUtil.a(scene.i, 0, 100);
        for (int i = 0; i < n; i++) {

            if ((spr = (Frame) sprs.a(i)).a && !spr.e_3 && spr.C != 0) {

                if (spr == selectedSpr) {
                    continue;
                } else {
                    int centerX = spr.a_2 + (spr.d >> 1);
                    int centerY = spr.b_5 + (spr.e >> 1);

                    int dx = Math.abs(centerX - centerXI);
                    int dy = Math.abs(centerY - centerYI);
                    // 左/右与上/下各自共用距离计算
                    switch (keyCode) {
                    case 2: // LEFT
                        if (centerX >= centerXI)
                            continue;
                    case 5: // RIGHT
                        if (keyCode == 5
                                && centerX <= centerXI)
                            continue;
                        int n1 = dx + dy * xyRatio;
                        // ">=" lets a later sprite win a tie, so among equally distant sprites the
                        // last in list order is chosen.
                        if (bestDistance >= n1) {
                            bestDistance = n1;
                            bestSprite = spr;
                        }
                        break;
                    case 1: // UP
                        if (centerY >= centerYI)
                            continue;
                    case 6: // DOWN
                        if (keyCode == 6
                                && centerY <= centerYI)
                            continue;
                        int n2 = dx * xyRatio + dy;
                        if (bestDistance >= n2) {
                            bestDistance = n2;
                            bestSprite = spr;
                        }
                        break;
                    }
                }
            }
        }

        return bestSprite;
    }

    /**
     * Sprites with type 0 cannot take focus and are ignored. Action 1 marks the sprite as the
     * scene's selection before the listener is called with the sprite's centre in canvas
     * coordinates.
     */
    private void selectSprite(Frame spr, int action) {
        if (spr.C == 0) {
            return;
        }
        selectedSprite = spr;

        ItemList scene = (ItemList) selectedSprite.a_5;
        // The centre is converted from sprite coordinates to scene coordinates by adding the scene
        // origin, then to screen coordinates by adding the canvas origin when the listener is
        // called.
        int x = scene.b_5 + spr.a_2 + (spr.d >> 1);
        int y = scene.c + spr.b_5 + (spr.e >> 1);

        if (action == 1) {
            scene.setSelected(selectedSprite, false);
        }

        if (a_2 != null)
            a_2.a(this, action, c_3 + x, d_3 + y);

        handleAction(action);
        // keyMask is cleared so that a key that opened a new page does not stay pressed on it.
        keyMask = 0;
    }

    /**
     * 激活画布
     */
    public final void setActive(boolean active) {
        if (active) {
            if (!this.g) {
                n();
            }

            frameTimer.a();
        }
    }

    public final void handlePointer(int eventT, int x, int y) {
        // Event type 3 is ignored here and in handleAction.
        if (eventT == 3)
            return;

        Frame oldSprite = selectedSprite;
        ItemList scene;
        findSpriteAt(x, y);
        if (selectedSprite != null) {
            if (eventT == 1) {
                scene = (ItemList) selectedSprite.a_5;
                if (scene.h == 1) {
                    // 指定当前按钮为选中按钮
                    scene.setSelected(selectedSprite, false);
                }
            }
        } else {
            // When a release lands outside every sprite, the previous sprite is looked up again at
            // its centre, so the release still goes to the sprite that was pressed.
            if (eventT == 0) {
                if (oldSprite != null) {

                    scene = (ItemList) oldSprite.a_5;
                    int centerXI = scene.b_5 + oldSprite.a_2 + (oldSprite.d >> 1);
                    int centerYI = scene.c + oldSprite.b_5 + (oldSprite.e >> 1);

                    findSpriteAt(centerXI, centerYI);
                }
            }
        }
    }

    /**
     * 处理当前焦点精灵上的按键或指针动作。
     * 
     * @param actionT 动作类型
     */
    public final void handleAction(int actionT) {
        if (actionT == 3)
            return;

        Frame spr;

        // 关闭模态精灵
        if (modalSprite != null && actionT == 1) {
            setSpriteVisible(modalSprite, false);
            modalSprite = null;
            m();
            return;
        }

        spr = selectedSprite;
        // Sprites with a nonzero f take no action.
        if (spr == null || spr.f != 0) {
            return;
        }

        int type = spr.C;
        if (type == 0)
            return;

        if (type == 1) { // button
            if (actionT == 1) {
                spr.g = 1;
            } else if (actionT == 0) {
                spr.g = 0;
            }
        }
        if (type == 5) { // edit box
            if (actionT == 0) {
                TextBuffer buf;

                buf = (TextBuffer) spr.b_6;
                // An edit box buffer holds "maxLength,title"; a negative length means empty input
                // is not allowed. Example: "-10,Name" gives maxLength 10 and allowEmpty false.
                int i = buf.a_14(',');
                boolean allowEmpty = true;
                TextBuffer tb = buf.a(0, i);

                int maxLen = tb.e();
                tb.g();
                if (maxLen < 0) {
                    maxLen = -maxLen;
                    allowEmpty = false;
                }

                TextBuffer contentBuf = buf.b_3(i + 1);
                String content = contentBuf.toString();

                Handler.a(this, content, spr, spr.a_2().toString(), content, maxLen, allowEmpty);

                contentBuf.g();
                if (spr.f_2)
                    needsRepaint = true;

            }
        }
        else if (type == 2) { // checkbox
            if (actionT == 1) {
                TextBuffer groupName = (TextBuffer) spr.b_6;

                if (groupName != null) {
                    String group = groupName.toString();
                    ItemList scene = (ItemList) spr.a_5;
                    int count = 0;
                    
                    FrameList sprs = scene.a_4;
                    int n = sprs.a_2;
                    int selItem = -1;

                    for (int i = 0; i < n; i++) {
                        Frame boxSpr;
                        // Checkboxes that share a group act as radio buttons: only the pressed one
                        // is switched on, and its index among the group is stored in the document
                        // under the group's key as "selected".
                        if (((boxSpr = (Frame) sprs.a(i)).C == 2)
                                && (((TextBuffer) boxSpr.b_6) != null)
                                && ((TextBuffer) boxSpr.b_6)
                                        .a_16(group)) {
                            if (boxSpr == spr) {
                                selItem = count;
                            }
                            // selItem is still -1 for boxes listed before the pressed one, so
                            // those are switched off. Boxes listed after it are also off, because
                            // count has already gone past selItem.
                            int on = count == selItem ? 1 : 0;
                            if (boxSpr.g != on) {
                                boxSpr.g = on;
                                saveStatus(boxSpr);
                            }
                            count++;
                            if (boxSpr.f_2)
                                needsRepaint = true;
                        }
                    }

                    String selValue = String.valueOf(selItem);
                    // The selection is written only when the template defines a key named after
                    // the group.
                    if (document.a(group) != null) {
                        document.a(
                                group,
                                "selected", selValue);
                    }
                }

                else {
                    // A checkbox without a group simply toggles between 0 and 1.
                    boolean checked = spr.g == 0;
                    spr.g = checked ? 1 : 0;
                    saveStatus(spr);
                    if (spr.f_2)
                        needsRepaint = true;
                }
            }
        }

        else if (type == 3) { // hyperlink
            if (actionT == 1)
                spr.g = 1;
            else if (actionT == 0) {
                // A hyperlink follows its target only on a release that comes after a press on the
                // same sprite. Reloading rebuilds the whole page, so nothing may use the old
                // sprites after this call.
                if (spr.g == 1) {
                    spr.g = 0;

                    TextBuffer tb = (TextBuffer) spr.b_6;
                    if (tb != null && tb.d() != 0)
                        reloadTemplate(tb);
                }
            }
        }

        else if (type == 4) { // tip link: shows a modal sprite
            
            TextBuffer tb = (TextBuffer) spr.b_6;
            if (tb != null) {
                boolean pressed = actionT == 1;
                Frame oldSpr, selSpr = spr;
                TextBuffer setName = tb;

                SceneCanvas canvas = this;

                // A tip link looks up the sprite named by its target in every scene and shows it
                // as the modal sprite; if no sprite has that name, nothing happens.
                if ((oldSpr = (Frame) canvas.findSpriteInScenes(setName
                        .toString())) != null) {
                    if (pressed) {
                        selSpr.g = 1;
                        canvas.setSpriteVisible(oldSpr, true);
                        modalSprite = oldSpr;
                    } else {
                        if (selSpr.g == 1)
                            selSpr.g = 0;
                    }
                }
            }
        }


        // Buffered scenes are redrawn so that changed sprite states become visible.
        refreshBufferedScenes();

        m();
    }

    /**
     * 重设缓存区域
     */
    private void refreshBufferedScenes() {

        Scene scene;
        int n = scenes.a_2;
        for (int i = 0; i < n; i++) {
            if ((scene = (Scene) scenes.a(i)).a_2 && scene.b_2) {
                scene.a(true);
            }
        }

    }

    /**
     * 获取指定精灵
     * 
     * @param name
     *            精灵名称
     * @return 所求精灵, 或null
     */
    public final Frame getSprite(String name) {
        return (Frame) findSpriteInScenes(name);
    }

    /**
     * 获取指定精灵
     * 
     * @param name
     *            精灵的名称
     * @return 精灵的实例，或者null
     */
    private Element findSpriteInScenes(String name) {
        Element spr;
        int n = scenes.a_2;
        for (int i = 0; i < n; i++) {
            if ((spr = ((Scene) scenes.a(i)).a(
                    name)) != null)
                return spr;
        }

        return null;
    }

    public final boolean hasStatus(String attrName) {
        return document.b_3(attrName,
                "status");
    }

    /**
     * 保存精灵的状态
     */
    private void saveStatus(Frame spr) {
        document.a(spr.a_4.toString(),
                "status", String.valueOf(spr.g));
    }

    /**
     * 查找出指点指处的精灵
     * 
     * @param x
     *            x坐标
     * @param y
     *            y坐标
     * @return 指导处的精灵，或者为null
     */
    private Element findSpriteAt(int x, int y) {

        selectedSprite = null;

        // 从上往下查找
        int n = scenes.a_2;
        // Scenes are tested from top to bottom. The point is moved into each scene's coordinates
        // before hit testing.
        while (n-- > 0) {

            ItemList scene = (ItemList) scenes.a(n);
            if (scene.a_2 == false)
                continue;

            selectedSprite = scene.a(x - scene.b_5, y - scene.c);

            // With wrapFocus on, the first visible scene ends the search even when the point hits
            // none of its sprites.
            if (wrapFocus || selectedSprite != null) {
                break;
            }
        }

        return selectedSprite;
    }

    public final Frame getFocusedSprite() {
        return selectedSprite;
    }

    public final void addScene(String key, Scene scene) {
        // Adding a scene that is already in the list does nothing.
        if (scenes.a_5(scene) != -1)
            return;

        scene.a_7.a_6(key);

        scene.a_5 = this;
        scene.a_8 = Application.desktop.a_2;

        if (scene.b_2)
            scene.a_3();

        scenes.b_3(scene);
    }

    public final void unload() {
        if (document != null) {
            onReset();
            SceneCanvas canvas = this;
            // The document is saved (a(true)) only when a persistent control has changed since
            // loading.
            if (canvas.needsRepaint) {

                canvas.document.a(true);
                canvas.needsRepaint = false;
            }

            document.b_2();
            document = null;
        }

        releaseResources();
    }

    private void releaseResources() {
        // unload scenes
        int n = scenes.a_2;
        for (int i = 0; i < n; i++) {
            Scene scene = (Scene) scenes.a(i);
            scene.a_2();
        }
        scenes.b_2();

        // unload textures
        textures.a();
        sounds.a();

        Object key;
        // Keys of textureMap are TextBuffer copies made in putResource, so they are released here
        // before the map is cleared.
        Enumeration keys = textureMap.a_2();
        while (keys.hasMoreElements()) {
            if ((key = keys.nextElement()) instanceof TextBuffer)
                ((TextBuffer) key).g();
        }
        textureMap.a_4();

        // unload BitmapFont
        Enumeration fontKeys = bitmapFontMap.a_2();
        while (fontKeys.hasMoreElements()) {
            key = fontKeys.nextElement();
            ((Font2) bitmapFontMap.a_3(key)).a();
            ((TextBuffer) key).g();
        }
        bitmapFontMap.a_4();

        selectedSprite = null;

        progressText.b_2();

        Application._clearXBuffer();
        Application.gc();
    }

    /**
     * Get the scene specified by the name.
     * 
     * @param name name of the scene
     * @return the scene found or null
     */
    public final Scene getScene(String name) {
        Scene result;
        if (name != null) {
            result = (Scene) scenes.a(name);
        }
        else {
            result = null;
        }
        return result;
    }

    public final void loadTemplate(String templatePath, String templateName) {
        loadTemplate(templatePath, templateName, true);
    }

    /**
     * Releases the current resources if requested, then loads the given
     * template and creates its scenes, sprites, textures, sounds and fonts.
     */
    public final void loadTemplate(String templatePath, String templateName,
            boolean fullReset) {

        // keyMask is cleared so that no key stays held from the previous page.
        keyMask = 0;

        String lastTemplatePath = null;
        String lastTemplateName = null;

        if (fullReset) {
            this.defaultTextSize = 16;
            this.defaultTextColor = 0xffffff;
            this.defaultTextColorBright = 0xffffff;
        }

        // There are three cases: the first load releases leftover resources; a full reset unloads
        // the current page and starts a new document; otherwise the new template is merged into
        // the current document and the previous name and path are restored at the end.
        if (this.document == null) {
            this.releaseResources();
            this.document = new PropertiesFile();
        } else if (fullReset) {
            this.unload();
            this.document = new PropertiesFile();
        } else {
            lastTemplatePath = this.templatePath;
            lastTemplateName = this.templateName;
        }

        this.templateName = templateName;
        this.templatePath = templatePath;

        Application.gc();

        this.onBeforeLoad();

        this.loading = true;

        FrameList newKeys = new FrameList(128,
                "GameCanvas._newKeys");

        this.allSprites = new FrameList(64,
                "GameCanvas._sptLoaded");

        // 读取模板中的全部键
        this.document.a(templatePath, templateName, newKeys);

        {
            int m = newKeys.a_2;
            SettingsTable si = new SettingsTable();
            for (int i = 0; i < m; i++) {
                TextBuffer tmp = (TextBuffer) newKeys.a(i);
                // 跳过注释行
                if (tmp.b_4("_COMMENT_LINE_") == 0)
                    continue;
                    
                TextBuffer tokens;
                boolean progress = true;
                TextBuffer entry = this.document.a(tmp);
                si.a(entry);

                try {
                    if ((tokens = si.a("type")) != null) {

                        if (tokens.a_16("PageSetting")) {
                            SceneCanvas canvas = this;
                            canvas.defaultTextColor = si
                                    .b("defaultTextColor", canvas.defaultTextColor);
                            canvas.defaultTextColorBright = si
                                    .b("defaultTextColorBright",
                                            canvas.defaultTextColorBright);
                            canvas.defaultTextSize = si
                                    .a("defaultTextSize", canvas.defaultTextSize);
                        } 
                        else if (tokens.a_16("SceneSprite")) {
                            // Scenes must come before the sprites that name them as their
                            // container, because findContainer only finds scenes already added.
                            loadSceneDefinition(tmp, si, 0);
                        } 
                        else if (tokens.a_16("Scene3D")) {
                            loadSceneDefinition(tmp, si, 1);
                        }
                        else if (tokens.a_16("Sprite")) {
                            int width = si.a("width", -1);
                            int height = si.a("height", -1);
                            // Sizes are scaled to the screen. The default -1 marks a missing width
                            // or height, which later lets the size be taken from the texture.
                            width = Desktop.a(width);
                            height = Desktop.a(height);

                            Frame spr = new Frame(0, 0, width, height);

                            // If it has GUIType
                            if ((tokens = si.a("GUIType")) != null) {
                                if (tokens.b_6("BUTTON"))
                                    spr.C = 1;
                                else if (tokens.b_6("EDITBOX")) {
                                    spr.C = 5;
                                    spr.f_2 = si
                                            .a("persistent", false);
                                    
                                    int maxLength = si.a("maxLength", 10);
                                    // A maxLength of zero or less is raised to 1, so the length
                                    // can never be read back as 0 and the sign can always carry
                                    // allowEmpty.
                                    if (maxLength <= 0) maxLength = 1;

                                    boolean allowEmpty = si.a("allowEmpty", true);
                                    if (!allowEmpty) maxLength = -maxLength;

                                    TextBuffer editBoxTitle = si.a("title");
                                    TextBuffer tb = TextBuffer.a(
                                            new StringBuffer().append(maxLength)
                                            .append(",").toString());
                                    if (editBoxTitle != null) {
                                        tb.b(editBoxTitle);
                                    } else {
                                        tb.b(" ");
                                    }

                                    spr.b_6 = tb;
                                } else if (tokens.b_6("CHECKBOX")) {
                                    spr.C = 2;
                                    spr.b_6 = TextBuffer.a(si
                                            .a("group"));
                                    spr.f_2 = si
                                            .a("persistent", false);
                                } else {
                                    if (tokens.b_6("HYPERLINK") || tokens.b_6("TIPLINK")) {
                                        // Hyperlinks get type 3 and tip links type 4; the link
                                        // target is kept in b_6.
                                        spr.C = tokens.b_6("hyperlink") ? 3 : 4;
                                        spr.b_6 = TextBuffer.a(si
                                                .a("href"));
                                    }
                                }
                            }

                            // Text
                            TextBuffer text = null;
                            boolean hasInLanguageTable = false;
                            // Text from the language table (by LTID) takes priority; an empty
                            // entry falls back to the "text" key.
                            if (Application.languageTable != null) {
                                TextBuffer languageID;
                                if ((languageID = si.a("LTID")) != null
                                        && (text = (TextBuffer) Application.languageTable
                                                .a_3(languageID)) != null
                                        && text.d() != 0) {
                                    hasInLanguageTable = true;
                                }
                            }
                            if (!hasInLanguageTable) {
                                text = si.a("text");
                            }
                            spr.a(text);

                            spr.s = Desktop.a(si.a(
                                    "textSize", this.defaultTextSize));
                            spr.r = 0;
                            if (si.a(
                                    "textUnderline",
                                    (spr.C == 3 || spr.C == 4))) {
                                spr.r |= Font.STYLE_UNDERLINED;
                            }
                            if (si
                                    .a("textItalic", false)) {
                                spr.r |= Font.STYLE_ITALIC;

                            }
                            if (si.a(
                                    "textBold", false)) {
                                spr.r |= Font.STYLE_BOLD;
                            }

                            spr.x = Desktop.a(si.a("textOffsetX", 0));
                            spr.y = Desktop.a(si.a("textOffsetY", 0));

                            spr.z = Desktop.a(si.a("textPadding", 0));
                            spr.d_3 = si.a("textFormatted",
                                    false);
                            spr.t = si.b("textColor",
                                    this.defaultTextColor);
                            spr.u = si.b("textColorBright",
                                    this.defaultTextColorBright);
                            spr.v = si.b("textShadow", -1);
                            if ((tokens = si.a("textAlignment")) != null) {
                                // An alignment of LEFT, CENTER or RIGHT also turns on formatted
                                // text; an unknown value changes neither setting.
                                boolean b = true;
                                if (tokens.b_6( "LEFT"))
                                    spr.w = 0;
                                else if (tokens.b_6("CENTER"))
                                    spr.w = 1;
                                else if (tokens.b_6("RIGHT"))
                                    spr.w = 2;
                                else
                                    b = false;

                                if (b)
                                    spr.d_3 = true;
                            }
                            if ((tokens = si.a("bitmapFont")) != null) {
                                spr.a_7 = findBitmapFont(tokens);
                            }
                            if ((tokens = si.a("bitmapFontBright")) != null) {
                                spr.b_4 = findBitmapFont(tokens);
                            } else {
                                spr.b_4 = spr.a_7;
                            }

                            // Visibility
                            spr.a = si.a("visible", true);

                            // Color
                            spr.k = si.b("color", -1);
                            spr.l = si.b("colorBright", spr.k);

                            // Frame
                            spr.m = si.b("frame", -1);
                            spr.n = si.b("frameBright", spr.m);
                            spr.o = si.a("frameBevel", 0);

                            spr.p = si.a(
                                            "frameBevelBright", 0);

                            spr.q = si.a(
                                    "frameBevelThickness", 1);
                            int status = 0;
                            if ((tokens = si.a("status")) != null) {
                                if (tokens.a_16("STATUS_NORMAL"))
                                    status = 0;
                                else if (tokens.a_16("STATUS_BRIGHT"))
                                    status = 1;
                                else
                                    status = tokens.e();
                            }
                            spr.g = status;

                            // Texture
                            boolean firstFrameOnly = si.a("firstFrameOnly", false);
                            boolean reserveTextureInWarehouse = si.a("reserveTextureInWarehouse", false);
                            AnimatedImage img1 = this.loadTexture(
                                    si.a("texture"), false,
                                    firstFrameOnly, reserveTextureInWarehouse);
                            AnimatedImage img2 = this.loadTexture(
                                    si.a("textureBright"), false,
                                    firstFrameOnly, reserveTextureInWarehouse);
                            AnimatedImage img3 = this.loadTexture(
                                    si.a("textureAlpha"), false,
                                    firstFrameOnly, reserveTextureInWarehouse);
                            spr.h = si.a("textureTransparency", 0);
                            spr.b_3 = si.a(
                                    "textureTiling", false);

                            spr.c_4 = si.a(
                                    "keepTextureSize", false);

                            spr.A = Desktop.a(si.a("textureOffsetX", 0));
                            spr.B = Desktop.a(si.a("textureOffsetY", 0));

                            boolean animated = si.a("animationEnabled", true);

                            // texture size
                            if (img1 != null || img2 != null) {
                                // When only the first texture is given it is also used for the
                                // bright state. Animation is switched on or off for both textures.
                                if (img2 == null)
                                    img2 = img1;
                                AnimatedImage[] imgs = new AnimatedImage[] {
                                        img1, img2 };
                                for (int i1 = 0; i1 < imgs.length; i1++) {
                                    AnimatedImage img = imgs[i1];

                                    if (img != null) {
                                        img.animated = animated;
                                    }
                                }

                                spr.a(img1,
                                    img2,
                                    img3,
                                    si.a("clipX", -1),
                                    si.a("clipY", -1),
                                    si.a("clipW", -1),
                                    si.a("clipH", -1),
                                    true);

                                img1 = img1 != null ? img1 : img2;

                                // 未给出尺寸时按纹理计算精灵尺寸
                                boolean sizeFromTexture = !(width >= 0 && height >= 0
                                        || img1 == null);
                                if (sizeFromTexture) {
                                    spr.d = Desktop.a(spr.d);
                                    spr.e = Desktop.a(spr.e);
                                    spr.d /= img1.f;
                                    spr.e /= img1.f;
                                }
                            }

                            // wide screen
                            if (si.a("wideScreenAutoFit",
                                    false) && ScreenInfo.d == 1) {
                                if (ScreenInfo.c == 2) {
                                    if (Desktop.b(spr.d) < 400)
                                        spr.d = spr.d * 400 / 320;
                                } else if (ScreenInfo.c == 0 && Desktop.b(spr.e) < 400) {
                                    spr.e = spr.e * 400 / 320;
                                }
                            }

                            ItemList itemList = ((ItemList) this
                                    .findContainer(si));

                            if ((tokens = si.a("x")) != null) {
                                spr.a_2 = tokens.a_16("CENTER") ? (itemList.d - spr.d) >> 1
                                        : Desktop.a(tokens.e());

                            }
                            if ((tokens = si.a("y")) != null) {
                                spr.b_5 = tokens.a_16("CENTER") ? (itemList.e - spr.e) >> 1
                                        : Desktop.a(tokens.e());

                            }

                            int spriteZ = 0;
                            boolean hasZ;
                            TextBuffer z;
                            if ((z = si.a("z")) != null) {
                                hasZ = true;
                                spriteZ = z.e();
                            } else {
                                hasZ = false;
                            }

                            if (itemList.h == 0) {

                                if ((tokens = si.a("index")) != null) {
                                    int index1 = 0;
                                    if (tokens.a_10("LEFT") == 0)
                                        index1 = 2;
                                    else if (tokens.a_10("RIGHT") == 0)
                                        index1 = 5;
                                    else if (tokens.a_10("UP") == 0) 
                                        index1 = 1;
                                    else if (tokens.a_10("DOWN") == 0)
                                        index1 = 6;
                                    else if (tokens.a_10("ACTION") == 0
                                            || tokens.a_10("ENTER") == 0)
                                        index1 = 8;

                                    if (index1 != 0)
                                        spr.D = index1;
                                    else 
                                        spr.D = tokens.a_11(0);
                                        
                                }

                                // Index offsets are shifted by 10000 so that negative values fit
                                // in two unsigned 16-bit halves of E. Example: offsets -5 and 3
                                // give (9995 << 16) | 10003.
                                int xOffset = Desktop.a(si.a("indexOffsetX",
                                        0)) + 10000;
                                int yOffset = Desktop.a(si.a("indexOffsetY",
                                        0)) + 10000;
                                spr.E = (xOffset << 16) | yOffset;
                            }

                            if (Desktop.c_3 != 65536 &&
                                (si.a("normalizeTexture", false) || this.normalizeTextures)) {
                                if (!spr.b_3) {
                                    spr.a(this.normalizeTextures);
                                }

                            }
                            FrameList itemSprites = itemList.a_4;
                            int number;
                            // With number > 0 the sprite is copied into sprites named base0, base1
                            // and so on. The first one is the original, and without "z" each copy
                            // is stacked above those before it.
                            if ((number = si.a("number", 0)) > 0) {
                                String baseName = tmp.toString();
                                for (int i1 = 0; i1 < number; i1++) {
                                    Frame spriteChip;
                                    if (i1 == 0) {
                                        spriteChip = spr;
                                    } else {
                                        spriteChip = spr.a_3();
                                    }

                                    // Without an explicit "z", a sprite's depth is its position in
                                    // the container, so later sprites are drawn above earlier
                                    // ones.
                                    spriteChip.c_3 = hasZ ? spriteZ : itemSprites.a_2;
                                    itemList.a(
                                            new StringBuffer().append(baseName)
                                                    .append(i1).toString(),
                                            spriteChip);
                                    this.allSprites.b_3(spriteChip);
                                }

                            } else {
                                spr.c_3 = hasZ ? spriteZ : itemSprites.a_2;
                                itemList.a(tmp.toString(),
                                    spr);
                                this.allSprites.b_3(spr);
                            }

                            // if canFocused
                            if (spr.C != 0 && si.a("defaultFocus", false))
                                itemList.a_9 = spr;
                        } // if spr == "Sprite"
                        else if (!tokens.a_16("Group3D") && !tokens.a_16("Chip3D")
                                && !tokens.a_16("Fog") && !tokens.a_16("Light")
                                && !tokens.a_16("LOD")) {
                            if (tokens.a_16("Texture")) {
                                TextBuffer urlL;
                                if ((urlL = si.a("src")) != null) {
                                    putResource(
                                            tmp,
                                            this.loadTexture(
                                                    urlL,
                                                    si.a("powerOf2", false),
                                                    si.a("firstFrameOnly", false),
                                                    si.a("reserveTextureInWarehouse", false)));
                                }
                            } else if (tokens.a_16("Sound")) {
                                TextBuffer urlL;
                                if ((urlL = si.a("src")) != null) {
                                    boolean prepared = si.a("prepared", true);
                                    putResource(
                                            tmp,
                                            this.sounds.a(this.templatePath, urlL.toString(), prepared));
                                }
                            } else if (tokens.a_16("BitmapFont")) {
                                TextBuffer fontFileL;
                                if (findBitmapFont(tmp) == null) {
                                    if ((fontFileL = si.a("bitmap")) != null) {
                                        int columns = si.a("columns", 0);

                                        int rows = si.a("rows", 0);

                                        int caseConvertion = si.a(
                                            "caseConvertion", 1);

                                        int startCode = si.a(
                                            "startCode", 0x20);

                                        int transparency = si.a(
                                            "transparency", 0);

                                        boolean monospace = si.a(
                                            "monospace", true);

                                        // A bitmap font needs a positive number of rows and
                                        // columns. Fonts with a name already in the map are not
                                        // loaded again.
                                        if (fontFileL != null && columns > 0
                                                && rows > 0) {

                                            AnimatedImage animImg = this.loadTexture(
                                                    fontFileL, false, true, si.a("reserveTextureInWarehouse", false));

                                            Font2 f = new Font2(animImg.a_3, columns,
                                                    rows, caseConvertion, startCode,
                                                    transparency, monospace);
                                            this.bitmapFontMap.a(TextBuffer.a(tmp),
                                                f);

                                            if (Desktop.c_3 != 65536) {
                                                if (si.a("normalizeBitmap", false)) {
                                                    f.a(Desktop.c_3);
                                                }

                                            }
                                        }
                                    }
                                }// Font doesn't exists
                            } 
                            else if (tokens.a_16("checkboxGroup")) {
                                findContainer(si);
                            } else {
                                progress = false;
                            }
                        }
                    }
                    if (progress) {
                        // Progress is redrawn only when both low bits of i are zero, so every
                        // fourth key; skipped keys and keys of unknown type never trigger a
                        // redraw. Example: with m = 200 keys, i = 4 gives 4 * 100 / 200 = 2
                        // percent.
                        if ((i & 1) == 0 && (i >> 1 & 1) == 0) {
                            setLoadProgress(i * 100 / m);
                        }
                    }
                } catch (Exception e) {

                    Application
                            .println("Exception in loading template:\t"
                                    + tmp + " = " + entry);
                    e.printStackTrace();
                }

                //  Del all key/value pairs
                si.a_4();
            } // for

        }

        // Texture offsets are rescaled only when the desktop scale is not 65536, which is 1.0 in
        // 16.16 fixed point.
        if (Desktop.c_3 != 65536) {
            applyTextureScale();
        }
            
        setLoadProgress(100);

        // remove newKeys
        newKeys.a_3();
        this.allSprites.a_3();

        this.loading = false;

        // Buffered scenes are redrawn before and after onLoaded, so changes made in the hook also
        // appear.
        this.refreshBufferedScenes();

        this.onLoaded();

        this.refreshBufferedScenes();

        ItemList scene;
        for (int i = 0, m = this.scenes.a_2; i < m; i++) {
            scene = (ItemList) this.scenes.a(i);
            // Each scene's listener is told about its default focus.
            if (scene.a_12 != null) {
                if (scene.a_9 != null)
                    scene.a_12.a(null,
                        scene.a_9);
            }
        }

        if (fullReset) {
            this.selectedSprite = null;
        } else {
            if (lastTemplateName != null) {
                this.templateName = lastTemplateName;
                this.templatePath = lastTemplatePath;
            }

            this.document.a(this.templatePath, this.templateName);
        }

        // Input queued during loading is dropped so that it does not act on the new page.
        Application.clearAllEvents();
        this.lastKeyCode = 0;

        Application.gc();
    }

    private void loadSceneDefinition(TextBuffer name, SettingsTable si, int kind) {
        int containerWidth = this.e;
        int containerHeight = this.f_2;
        TextBuffer tmpObj2;

        // bounds
        if ((tmpObj2 = si.a("width")) != null) {
            int value = si.a("width", 0);
            if (tmpObj2.a_14('%') != -1) {
                // A percentage size is taken from the canvas and rounded. Example: 50% of 240
                // gives 120.
                value = (int) (this.e * value * 0.01f + 0.5f);
            } else {
                value = Desktop.a(value);
            }
            containerWidth = value;
        }
        if ((tmpObj2 = si.a("height")) != null) {
            int value = si.a("height", 0);
            if (tmpObj2.a_14('%') != -1) {
                value = (int) (this.f_2 * value * 0.01f + 0.5f);
            } else {
                value = Desktop.a(value);
            }
            containerHeight = value;
        }
        int spriteX;
        if ((tmpObj2 = si.a("x")) != null
                && tmpObj2.a_16("CENTER"))
            spriteX = (this.e - containerWidth) >> 1;
        else {
            spriteX = Desktop.a(si.a("x", 0));
            int index;
            // virtualContainerWidth centres a layout area of that size inside the canvas and
            // places x relative to it.
            if ((index = si.a("virtualContainerWidth", 0)) > 0)
                spriteX += (this.e - Desktop.a(index)) >> 1;
        }

        int spriteY;
        if ((tmpObj2 = si.a("y")) != null
                && tmpObj2.a_16("CENTER"))
            spriteY = (this.f_2 - containerHeight) >> 1;
        else {
            spriteY = Desktop.a(si.a("y", 0));
            int index;
            if ((index = si.a("virtualContainerHeight", 0)) > 0)
                spriteY += (this.f_2 - Desktop.a(index)) >> 1;
        }

        int bkgColor = si.b("bkgColor", -1);
        boolean reserveTextureInWarehouse = si.a("reserveTextureInWarehouse", false);
        AnimatedImage bkgImageAlpha = this.loadTexture(
                si.a("bkgTexture"),
                false, true, reserveTextureInWarehouse);

        Scene spriteScene = null;
        // Only kind 0 builds a scene; other kinds add nothing.
        if (kind == 0) {
            int textColor = si.b("indexTextColor", 16776960);
            si.a("indexTextSize", 14);
            int indexOffsetX = si.a("indexOffsetX", 0);
            indexOffsetX = Desktop.a(indexOffsetX);
            int indexOffsetY = si.a("indexOffsetY", 0);
            indexOffsetY = Desktop.a(indexOffsetY);

            int navMode = 0;
            if ((tmpObj2 = si.a("navigationMode")) != null) {
                if (tmpObj2.a_16("INDEX_MODE"))
                    navMode = 0;
                else if (tmpObj2.a_16("DVD_MODE"))
                    navMode = 1;
                else
                    navMode = tmpObj2.e();
            }
            
            spriteScene = new ItemList(spriteX, spriteY, containerWidth, containerHeight,
                    bkgColor, bkgImageAlpha, textColor,
                    indexOffsetX, indexOffsetY, navMode);
        }
        
        if (spriteScene != null) {
            
            spriteScene.a_2 = si.a("visible", true);
            spriteScene.b_2 = si.a("buffered", false);
            spriteScene.g = si.b("transparentColor", 0);

            this.addScene(name.toString(), spriteScene);
        }
    }

    private AnimatedImage loadTexture(TextBuffer key, boolean powerOf2,
            boolean firstFrameOnly, boolean reserveTextureInWarehouse) {
        AnimatedImage img;
        if (key != null) {
            img = (AnimatedImage) this.textures.a(
                this.templatePath, key.toString(), powerOf2, firstFrameOnly);
        } else {
            img = null;
        }
        if (img != null) {
            // The flag is only ever set here, so one request to keep the texture in the store
            // stays in force for that image.
            img.c_2 |= reserveTextureInWarehouse;
        }
        return img;
    }
    
    public final Font2 getBitmapFont(String bitmap) {
        if (bitmap == null) {
            return null;
        }
        // A temporary key is made for the lookup and released afterwards.
        TextBuffer key = TextBuffer.a(bitmap);
        Font2 f = findBitmapFont(key);
        key.g();
        return f;
    }

    private Font2 findBitmapFont(TextBuffer key) {
        if (key == null) return null;
        return (Font2) this.bitmapFontMap.a_3(key);
    }
    
    public final AnimatedImage getTexture(String name) {
        if (name == null) {
            return null;
        }
        TextBuffer key = TextBuffer.a(name);
        AnimatedImage result = (AnimatedImage) this.textureMap.a_3(key);
        key.g();
        return result;
    }
    
    private void putResource(TextBuffer key, Object value) {
        this.textureMap.a(TextBuffer.a(key), value);  
    }
    
    public void setSpriteVisible(Frame spr, boolean visible) {
        spr.a = visible;
    }

    public void reloadTemplate(TextBuffer tb) {
        if (tb != null) {
            String templatePath = this.templatePath;
            String templateName = tb.toString();
            boolean fullReset = true;
            this.loadTemplate(templatePath, templateName, fullReset);
        }
    }

    private Scene findContainer(SettingsTable si) {
        TextBuffer key;
        Scene container = null;
        if ((key = si.a("container")) != null) {
            container = this.getScene(key.toString());
        }
        return container;
    }
    
    private void applyTextureScale() {
        int n = allSprites.a_2;
        for (int i = 0; i < n; i++) {
            Frame sprite = (Frame) allSprites.a(i);
            if (sprite.b_3) continue;

            AnimatedImage img = sprite.a_6;
            if (img == null) {
                img = sprite.b_2;
            }
            // Sprites with tiled textures are skipped. Other sprites have their texture offsets
            // scaled by the ratio of the texture's new size to its old size. Example: an offset of
            // 10 with width 64 scaled to 32 becomes 5.
            if (img != null && (img.c != img.a || img.d != img.b)) {
                sprite.i = sprite.i * img.a / img.c;
                sprite.j = sprite.j * img.b / img.d;
            }
        }
    }

}
