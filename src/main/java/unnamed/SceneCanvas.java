/*
 * Loads a template of key/value entries into layered item-list scenes of sprites, draws them, and
 * turns key and pointer input into focus moves and control actions. loadTemplate walks the
 * document's keys in order. Scene entries go through loadSceneDefinition, and sprite, texture,
 * sound and bitmap-font entries fill those scenes and caches, while drawProgressBar paints
 * progress as long as loading is set. handleKey and handlePointer both resolve a sprite into
 * selectedSprite, and handleAction then drives buttons, edit boxes, checkbox groups, hyperlinks
 * and tip links, writing persistent state back into the document. Input scans the scenes list from
 * its end, so later-added scenes act as the top layer, and unload saves changed state before
 * releasing scenes, textures, sounds and bitmap fonts.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.Widget;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loading code and input code share state through selectedSprite, keyMask, lastKeyCode and the
 * static modalSprite, which belongs to the class rather than to a single canvas.
 */
public class SceneCanvas extends Widget {

    /** 找不到精灵时是否停止向下层场景查找 */
    private boolean topSceneOnly = true;

    /** 是否采用快速导航 */
    public boolean fastNavigation = false;

    /** 是否已暂停 */
    public boolean paused = false;

    /**
     * When set, every non-tiled sprite is normalized during loading whenever Desktop.scaleFactor
     * differs from 65536, and the flag is also passed on to Frame.normalize; a single sprite can
     * ask for the same thing through its normalizeTexture entry.
     */
    public boolean normalizeTextures = false;
    
    /** 是否为调试模式 */
    public static boolean debugMode;
    
    /**
     * Texture cache that loadTexture reads through with the current template path;
     * releaseResources clears it.
     */
    public ResourceCache textures = new ResourceCache();
    private FontCache fonts = new FontCache();

    /**
     * Bit set of held keys written by handleKey: bits 0 to 3 are UP, DOWN, LEFT, RIGHT, bit 4 is
     * FIRE, bits 5 to 8 are GAME_A to GAME_D, bits 20 to 29 are the digits 0 to 9, bit 30 is '#'
     * and bit 31 is '*'. It is emptied after a sprite is selected and at the start of each
     * template load.
     */
    public int keyMask;
    
    /**
     * 是否绘制置入进度
     */
    private boolean drawLoadProgress = true;

    /**
     * Scenes in the order they were added; drawScenes paints from index 0 upward so the last scene
     * lands on top, which is why the input code scans from the end.
     */
    public FrameList scenes = new FrameList(8, "GameCanvas._scenes");

    /** 当前是否模态精灵 */
    public static Frame modalSprite;

    /** 当前选定的精灵 */
    public Frame selectedSprite;

    /**
     * Text defaults for sprites; a full reset in loadTemplate sets them back and a PageSetting
     * entry can override them, affecting only sprites read after that entry.
     */
    private int defaultTextSize;
    private int defaultTextColor;
    private int defaultTextColorBright;

    /**
     * True from the start of loadTemplate until its entry loop and texture scaling finish; while
     * it is set, drawProgressBar paints the bar instead of the scenes.
     */
    public boolean loading;
    /**
     * Properties of the shown template, null before the first load and after unload; it also
     * stores persistent control state such as checkbox status and group selection.
     */
    private PropertiesFile document;
    /**
     * Percent from 0 to 100 shown in the load bar.
     */
    private int loadProgress;
    /**
     * Set when a persistent edit box or checkbox is acted on; unload saves the document only while
     * this is true.
     */
    private boolean documentChanged;
    /**
     * Reused buffer for the percentage text, so drawing the bar does not build a new string each
     * time.
     */
    private TextBuffer progressText = TextBuffer.obtain();
    /**
     * Every sprite created during the current load, kept so applyTextureScale can reach them;
     * loadTemplate empties it again when done.
     */
    private FrameList allSprites;

    public final PropertiesFile getDocument() {
        return document;
    }

    private String templateName = "";
    private String templatePath = "";
    /**
     * Loaded resources by entry name, filled by putResource for Texture and Sound entries; the
     * keys are TextBuffer copies that releaseResources recycles.
     */
    private ObjectHashtable textureMap = new ObjectHashtable();
    /**
     * Bitmap fonts by entry name; the keys are TextBuffer copies, and releaseResources disposes
     * each font and recycles each key.
     */
    private ObjectHashtable bitmapFontMap = new ObjectHashtable();

    public final String getTemplateName() {
        return templateName;
    }

    /**
     * Seconds reported by frameTimer on the last startTransition; drawScenes hands it to
     * unbuffered scenes when called with still false.
     */
    private float transitionProgress;
    /**
     * Key code of the last press that selected a sprite through its index key; handleKey skips a
     * repeated press of that key, and 0 means no key is blocked.
     */
    private int lastKeyCode;

    /**
     * Hook called by loadTemplate after the previous template is released or remembered and before
     * any key is read.
     */
    public void onBeforeLoad() {
    }

    /**
     * Hook called once all entries are built, between the two buffered-scene refreshes so that its
     * changes reach the buffers.
     */
    public void onLoaded() {
    }

    /**
     * Hook called at the start of unload while the document is still present.
     */
    public void onReset() {
    }

    /**
     * Hook called by startTransition with the elapsed seconds, before the scenes are drawn.
     */
    public void updateTransition(float progress) {
    }
    
    private SoundCache sounds = new SoundCache();

    /**
     * 更新加载进度
     */
    private void setLoadProgress(int progress) {
        // Repaints at once only when drawLoadProgress is set, so the bar advances while
        // loadTemplate is still inside its entry loop.
        loadProgress = progress;
        if (drawLoadProgress) {
            refresh();
        }
    }
    
    public final void drawProgressBar() {
        // Outside loading the scenes are drawn still, with a transition value of 0.
        if (!loading) {
            drawScenes(true);
            if (!Desktop.overlay) {
                return;
            }
        } else if (drawLoadProgress) {
            SceneCanvas canvas = this;
            Font f = Desktop.font;

            Graphics g = Application.desktop.getGraphics();
            int x = canvas.screenX;
            int y = canvas.screenY;
            // The bar is 18 scaled pixels high and 28/32 of the canvas width, centred on the
            // canvas; for example, a width of 240 gives W = 210 and X = 15.
            int H = Desktop.scale(18);
            int W = canvas.screenWidth * 28 >> 5;
            int X = (canvas.screenWidth - W) >> 1;
            int Y = (canvas.screenHeight - H) >> 1;
            // Filled width as a share of W; at 40 percent with W = 210, w is 84.
            int w = W * canvas.loadProgress / 100;

            // The unfilled right part is painted black and the done part grey, and then a white
            // frame is drawn around the full width.
            g.setColor(0);
            g.fillRect(x + X + w, y + Y, W - w, H);
            g.setColor(0x808080);
            g.fillRect(x + X, y + Y, w, H);

            g.setColor(0xffffff);
            g.drawRect(x + X, y + Y, W, H);

            g.setFont(f);
            X = x + X;
            Y = y + Y;

            Y += Desktop.scale(1);
            canvas.progressText.set(canvas.loadProgress);
            canvas.progressText.append("%");
            char[] ch = (char[]) canvas.progressText.getData();
            int off = canvas.progressText.getOffset();
            int len = canvas.progressText.length();
            // Because the text is right-aligned, placing its right edge at left + (W + textWidth)
            // / 2 centres it in the bar; with W = 210 and text 30 wide, the edge sits 120 past the
            // bar's left.
            X += (W + f.charsWidth(ch, off, len)) >> 1;
            g.drawChars(ch, off, len, X, Y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 开始动画转移
     */
    public final void startTransition() {

        // tick runs before deltaSeconds is read, so the value is the time since the previous tick
        // or reset.
        frameTimer.tick();
        transitionProgress = frameTimer.deltaSeconds;

        // 转移动画
        updateTransition(transitionProgress);

        // Unbuffered scenes receive that progress through drawScenes(false).
        drawScenes(false);
    }

    /**
     * 更新所有可见场景
     */
    public void drawScenes(boolean still) {
        // Only shown scenes are drawn, from index 0 up; a buffered scene paints its stored buffer
        // and ignores t, so its buffer has to be rebuilt after any state change.
        int n = scenes.size;

        for (int i = 0; i < n; i++) {
            Scene scene;
            if ((scene = (Scene) scenes.get(i)).shown) {
                float t = still ? 0 : transitionProgress;
                if (scene.buffered) {
                    scene.drawBuffer();
                } else {
                    scene.draw(t);
                }
            }
        }
    }

    /**
     * Maps a raw key code to a game action; a code that the platform rejects with
     * IllegalArgumentException becomes 0, which matches no action case in handleKey.
     */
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

        // The raw key code picks a bit first, and a recognised game action then replaces it, so a
        // key that the device maps to UP stores the UP value 1 rather than its digit bit.
        int action = getGameAction(keyCode);
        int bits = 0;
        int v = 0;
        int key;
        // Key codes 35, 42 and 48 to 57 are the characters '#', '*' and '0' to '9'; digit d sets 1
        // << (20 + d), so '3' gives 1 << 23 = 8388608.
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
        // v holds the opposite direction's bit, which is cleared on press, so pressing one
        // direction drops the one facing it.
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
        // Type 1 sets the key's bits; any other type clears only the key's own bits and leaves the
        // rest held.
        if (eventType == 1) {
            keyMask |= bits;
            keyMask &= ~v;
        } else {
            keyMask &= ~bits;
        }

        Frame spr;
        int nav = action;

        // FIRE counts as a navigation key alongside the four directions.
        boolean fastNavKey = nav == 2
                || nav == 5
                || nav == 1
                || nav == 6
                || nav == 8;

        SceneCanvas canvas = this;
        // && binds tighter than ||, so the scene scan runs for a new key, for any type-0 event, or
        // for a repeated navigation key while fastNavigation is on; any other repeat is ignored.
        if (key != canvas.lastKeyCode
                || eventType == 0
                || fastNavKey
                && canvas.fastNavigation) {
            // Shown scenes are scanned from the top, the end of the list, downward.
            for (int i = canvas.scenes.size - 1; i >= 0; i--) {
                Scene scene;
                if ((scene = (Scene) canvas.scenes.get(i)).shown) {
                    // 索引模式的场景按精灵的快捷键导航
                    boolean isList = ((ItemList) scene).navigationMode == 0;
                    if (isList) {
                        FrameList sprs = scene.items;
                        for (int k = 0, m = sprs.size; k < m; k++) {
                            spr = (Frame) sprs.get(k);
                            int spriteKey = spr.indexKey;
                            // A visible control is chosen when its indexKey equals either the raw
                            // key code or the game action; an index of "5" stores 53 and matches
                            // the '5' key, while "LEFT" stores 2 and matches the LEFT action.
                            if (spr.visible && spr.guiType != 0 && spriteKey != 0
                                    && (spriteKey == key || spriteKey == nav)) {
                                // Type 0 reaches selectSprite as action 0 and anything else as
                                // action 1; the remembered key is cleared on type 0 so that the
                                // next press of it is handled.
                                canvas.selectSprite(spr, eventType == 0 ? 0 : 1);
                                canvas.keyMask = 0;
                                canvas.lastKeyCode = eventType == 0 ? 0 : key;
                                return;
                            }
                        }
                    } else if (fastNavKey) {
                        ItemList list = (ItemList) scene;
                        // FIRE activates the list's current selection instead of searching for a
                        // neighbour.
                        if (nav == 8) {
                            spr = list.selected;
                            if (spr != null && spr.visible) {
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
                    if (canvas.topSceneOnly || !isList) {
                        // Returning here when topSceneOnly is set, or for a focus-mode scene,
                        // keeps lower scenes from seeing the key; only an index-mode scene with
                        // topSceneOnly off passes an unmatched key down.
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
    public Frame findNearestSprite(ItemList scene, int gameAction) {
        // Picks the focus target in one direction from the centre of the current selection.
        // Candidates are visible, non-clickable controls lying strictly on that side, each scored
        // as the distance along the move axis plus the cross-axis distance times xyRatio, and the
        // lowest score wins.
        Frame spr;
        int centerXI;
        int centerYI;
        Frame selectedSpr = scene.selected;
        if (selectedSpr != null) {
            centerXI = selectedSpr.x + (selectedSpr.width >> 1);
            centerYI = selectedSpr.y + (selectedSpr.height >> 1);
        } else {
            // With no selection the search starts from (-16, -16), above and left of the items, so
            // RIGHT and DOWN find the nearest item while LEFT and UP find none unless an item
            // centre lies beyond that point.
            centerXI = -16;
            centerYI = -16;

        }
        FrameList sprs = scene.items;
        int n = sprs.size;
        Frame bestSprite = null;
        int bestDistance = Integer.MAX_VALUE;
        // The ratio is clamped to 0..100, and a ratio of 0 ignores the cross axis entirely.
        int xyRatio = MathUtil.clamp(scene.xyRatio, 0, 100);
        for (int i = 0; i < n; i++) {

            if ((spr = (Frame) sprs.get(i)).visible && !spr.clickable && spr.guiType != 0) {

                if (spr == selectedSpr) {
                    continue;
                } else {
                    int centerX = spr.x + (spr.width >> 1);
                    int centerY = spr.y + (spr.height >> 1);

                    int dx = Math.abs(centerX - centerXI);
                    int dy = Math.abs(centerY - centerYI);
                    // 左/右与上/下各自共用距离计算
                    switch (gameAction) {
                    // LEFT falls through into the RIGHT case after its own side test; the RIGHT
                    // side test then does not apply, because gameAction is 2.
                    case 2: // LEFT
                        if (centerX >= centerXI)
                            continue;
                    case 5: // RIGHT
                        if (gameAction == 5
                                && centerX <= centerXI)
                            continue;
                        // With ratio 3, an item 40 px right and 10 px lower scores 40 + 30 = 70
                        // and beats one 20 px right and 20 px lower, which scores 80; because the
                        // test is >=, a later item with an equal score replaces the earlier one.
                        int n1 = dx + dy * xyRatio;
                        if (bestDistance >= n1) {
                            bestDistance = n1;
                            bestSprite = spr;
                        }
                        break;
                    case 1: // UP
                        if (centerY >= centerYI)
                            continue;
                    case 6: // DOWN
                        if (gameAction == 6
                                && centerY <= centerYI)
                            continue;
                        // Vertical moves weight the horizontal offset instead; with ratio 2, dx 5
                        // and dy 30 score 5 * 2 + 30 = 40.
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

        // Null when nothing lies on that side, which handleKey treats as no move.
        return bestSprite;
    }

    /**
     * Items with guiType 0 are not controls and are left alone. The centre is put into canvas
     * coordinates by adding the scene offset, and buttonListener receives it in screen
     * coordinates.
     */
    private void selectSprite(Frame spr, int action) {
        if (spr.guiType == 0) {
            return;
        }
        selectedSprite = spr;

        ItemList scene = (ItemList) selectedSprite.parent;
        int x = scene.offsetX + spr.x + (spr.width >> 1);
        int y = scene.offsetY + spr.y + (spr.height >> 1);

        if (action == 1) {
            // Only action 1 moves the list selection; handleAction then applies the control
            // behaviour, and keyMask is emptied so held bits do not outlive the selection.
            scene.setSelected(selectedSprite, false);
        }

        if (buttonListener != null)
            buttonListener.onButtonClicked(this, action, screenX + x, screenY + y);

        handleAction(action);
        keyMask = 0;
    }

    /**
     * 激活画布
     */
    public final void setActive(boolean active) {
        // On activation setup runs only while the canvas is not yet initialized, and frameTimer is
        // reset so that the next transition delta is measured from now.
        if (active) {
            if (!this.initialized) {
                setup();
            }

            frameTimer.reset();
        }
    }

    public final void handlePointer(int eventT, int x, int y) {
        // Type 3 is ignored; findSpriteAt then replaces selectedSprite, possibly with null.
        if (eventT == 3)
            return;

        Frame oldSprite = selectedSprite;
        ItemList scene;
        findSpriteAt(x, y);
        if (selectedSprite != null) {
            // For type 1 in a scene with navigation mode 1, the touched control also becomes that
            // list's selection.
            if (eventT == 1) {
                scene = (ItemList) selectedSprite.parent;
                if (scene.navigationMode == 1) {
                    // 指定当前按钮为选中按钮
                    scene.setSelected(selectedSprite, false);
                }
            }
        } else {
            // On type 0 with no sprite under the pointer, the previous sprite's centre is
            // hit-tested again, so that sprite is restored as selectedSprite if it still lies
            // there.
            if (eventT == 0) {
                if (oldSprite != null) {

                    scene = (ItemList) oldSprite.parent;
                    int centerXI = scene.offsetX + oldSprite.x + (oldSprite.width >> 1);
                    int centerYI = scene.offsetY + oldSprite.y + (oldSprite.height >> 1);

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
        // Action 3 does nothing; handleKey sends 1 for presses and 0 for releases.
        if (actionT == 3)
            return;

        Frame spr;

        // 关闭模态精灵
        if (modalSprite != null && actionT == 1) {
            // While a modal sprite is open, any action 1 only hides it and clears modalSprite, and
            // the press never reaches selectedSprite.
            setSpriteVisible(modalSprite, false);
            modalSprite = null;
            refresh();
            return;
        }

        spr = selectedSprite;
        // Sprites with a nonzero suspended take no action.
        if (spr == null || spr.suspended != 0) {
            return;
        }

        // Type 0 marks a sprite that is not a control, and handling stops here; the other values
        // come from the GUIType entry in loadTemplate.
        int type = spr.guiType;
        if (type == 0)
            return;

        if (type == 1) { // button
            // Button state follows the input: 1 while pressed and 0 after release.
            if (actionT == 1) {
                spr.state = 1;
            } else if (actionT == 0) {
                spr.state = 0;
            }
        }
        if (type == 5) { // edit box
            if (actionT == 0) {
                TextBuffer buf;

                buf = spr.guiData;
                // guiData holds "maxLength,title" as loadTemplate built it, where a negative
                // length means empty input is refused; "-8,Name" gives maxLen 8 and allowEmpty
                // false.
                int i = buf.indexOf(',');
                boolean allowEmpty = true;
                TextBuffer tb = buf.substring(0, i);

                int maxLen = tb.intValue();
                tb.recycle();
                if (maxLen < 0) {
                    maxLen = -maxLen;
                    allowEmpty = false;
                }

                // The title is everything after the first comma, so a title may itself contain
                // commas.
                TextBuffer titleBuf = buf.substring(i + 1);
                String title = titleBuf.toString();

                // The input pad opens on release, with the sprite's current text as the starting
                // value.
                InputPad.showInput(this, title, spr, spr.getText().toString(), title, maxLen, allowEmpty);

                titleBuf.recycle();
                // documentChanged is set when the box is opened, whether or not the text is later
                // changed.
                if (spr.persistent)
                    documentChanged = true;

            }
        }
        else if (type == 2) { // checkbox
            if (actionT == 1) {
                TextBuffer groupName = spr.guiData;

                // Checkboxes that name a group act as radio buttons among the same scene's items,
                // while one without a group toggles on its own.
                if (groupName != null) {
                    String group = groupName.toString();
                    ItemList scene = (ItemList) spr.parent;
                    int count = 0;
                    
                    FrameList sprs = scene.items;
                    int n = sprs.size;
                    int selItem = -1;

                    // count numbers the group's members in item order. Members before the pressed
                    // one still see selItem at -1 and turn off, the pressed one turns on, and
                    // later ones turn off; pressing the second of three gives states 0, 1, 0 and a
                    // selected value of "1". Only changed states are written back by saveStatus.
                    for (int i = 0; i < n; i++) {
                        Frame boxSpr;
                        if (((boxSpr = (Frame) sprs.get(i)).guiType == 2)
                                && (boxSpr.guiData != null)
                                && boxSpr.guiData
                                        .contentEquals(group)) {
                            if (boxSpr == spr) {
                                selItem = count;
                            }
                            int on = count == selItem ? 1 : 0;
                            if (boxSpr.state != on) {
                                boxSpr.state = on;
                                saveStatus(boxSpr);
                            }
                            count++;
                            if (boxSpr.persistent)
                                documentChanged = true;
                        }
                    }

                    String selValue = String.valueOf(selItem);
                    // The group's selected index is stored only when the document already has an
                    // entry named after the group.
                    if (document.get(group) != null) {
                        document.setAttribute(
                                group,
                                "selected", selValue);
                    }
                }

                else {
                    // Toggle: a state of 0 becomes 1, and any other state becomes 0.
                    boolean checked = spr.state == 0;
                    spr.state = checked ? 1 : 0;
                    saveStatus(spr);
                    if (spr.persistent)
                        documentChanged = true;
                }
            }
        }

        else if (type == 3) { // hyperlink
            // A hyperlink fires only on a release that follows its own press, and only when href
            // is non-empty; reloadTemplate does a full reset, so the refresh steps below run on
            // the new template.
            if (actionT == 1)
                spr.state = 1;
            else if (actionT == 0) {
                if (spr.state == 1) {
                    spr.state = 0;

                    TextBuffer tb = spr.guiData;
                    if (tb != null && tb.length() != 0)
                        reloadTemplate(tb);
                }
            }
        }

        else if (type == 4) { // tip link: shows a modal sprite
            
            // guiData names a sprite in any scene. A press marks the link and shows that sprite as
            // modal, the next press anywhere hides it through the check at the top, and a release
            // only resets the link's state.
            TextBuffer tb = spr.guiData;
            if (tb != null) {
                boolean pressed = actionT == 1;
                Frame oldSpr, selSpr = spr;
                TextBuffer setName = tb;

                SceneCanvas canvas = this;

                if ((oldSpr = (Frame) canvas.findSpriteInScenes(setName
                        .toString())) != null) {
                    if (pressed) {
                        selSpr.state = 1;
                        canvas.setSpriteVisible(oldSpr, true);
                        modalSprite = oldSpr;
                    } else {
                        if (selSpr.state == 1)
                            selSpr.state = 0;
                    }
                }
            }
        }


        // Buffered scenes are rebuilt before the repaint, because drawScenes paints a buffered
        // scene from its buffer.
        refreshBufferedScenes();

        refresh();
    }

    /**
     * 重设缓存区域
     */
    private void refreshBufferedScenes() {

        Scene scene;
        int n = scenes.size;
        for (int i = 0; i < n; i++) {
            // Hidden buffered scenes are skipped, so their buffers stay as they were until they
            // are shown and refreshed again.
            if ((scene = (Scene) scenes.get(i)).shown && scene.buffered) {
                scene.updateBuffer(true);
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
        // Same search as findSpriteInScenes, with the result cast to Frame.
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
        // Scenes are searched from index 0 upward, and the first scene whose findChild returns a
        // non-null element wins.
        Element spr;
        int n = scenes.size;
        for (int i = 0; i < n; i++) {
            if ((spr = ((Scene) scenes.get(i)).findChild(
                    name)) != null)
                return spr;
        }

        return null;
    }

    /**
     * Reads the boolean status attribute of the named document entry, the attribute that
     * saveStatus writes.
     */
    public final boolean hasStatus(String attrName) {
        return document.getBoolean(attrName,
                "status");
    }

    /**
     * 保存精灵的状态
     */
    private void saveStatus(Frame spr) {
        // Stores the state as a decimal string under the sprite's name, for example "1" for a
        // checked box.
        document.setAttribute(spr.name.toString(),
                "status", String.valueOf(spr.state));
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

        // Cleared first so that a miss leaves no selection.
        selectedSprite = null;

        // 从上往下查找
        int n = scenes.size;
        while (n-- > 0) {

            // Coordinates are made relative to the scene by removing its offset before hit
            // testing.
            ItemList scene = (ItemList) scenes.get(n);
            if (scene.shown == false)
                continue;

            selectedSprite = scene.itemAt(x - scene.offsetX, y - scene.offsetY);

            // With topSceneOnly on, the first visible scene ends the search even when the point hits
            // none of its sprites.
            if (topSceneOnly || selectedSprite != null) {
                break;
            }
        }

        return selectedSprite;
    }

    public final Frame getFocusedSprite() {
        return selectedSprite;
    }

    /**
     * A scene already in the list is left untouched, not even renamed. Name, canvas and graphics
     * are set before createBuffer runs and before the scene joins the list.
     */
    public final void addScene(String key, Scene scene) {
        if (scenes.indexOf(scene) != -1)
            return;

        scene.name.set(key);

        scene.canvas = this;
        scene.graphics = Application.desktop.getGraphics();

        if (scene.buffered)
            scene.createBuffer();

        scenes.add(scene);
    }

    /**
     * Without a document only the resources are released. Otherwise onReset runs while the
     * document is still available, and any changed persistent state is saved before release.
     */
    public final void unload() {
        if (document != null) {
            onReset();
            SceneCanvas canvas = this;
            // The document is saved only when a persistent control has changed since
            // loading.
            if (canvas.documentChanged) {

                canvas.document.save(true);
                canvas.documentChanged = false;
            }

            // The document is released and nulled, so the next loadTemplate starts a new one.
            document.release();
            document = null;
        }

        releaseResources();
    }

    /**
     * Unloads each scene before emptying the list, clears the texture and sound caches, recycles
     * the TextBuffer keys of both resource maps, disposes each bitmap font, and drops the
     * selection.
     */
    private void releaseResources() {
        // unload scenes
        int n = scenes.size;
        for (int i = 0; i < n; i++) {
            Scene scene = (Scene) scenes.get(i);
            scene.unload();
        }
        scenes.clear();

        // unload textures
        textures.clear();
        sounds.clear();

        Object key;
        Enumeration keys = textureMap.keys();
        while (keys.hasMoreElements()) {
            // Keys are checked for TextBuffer before recycling here, while the font map's keys are
            // cast directly since they all come from TextBuffer.of.
            if ((key = keys.nextElement()) instanceof TextBuffer)
                ((TextBuffer) key).recycle();
        }
        textureMap.clear();

        // unload BitmapFont
        Enumeration fontKeys = bitmapFontMap.keys();
        while (fontKeys.hasMoreElements()) {
            key = fontKeys.nextElement();
            ((Font2) bitmapFontMap.get(key)).dispose();
            ((TextBuffer) key).recycle();
        }
        bitmapFontMap.clear();

        selectedSprite = null;

        progressText.clear();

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
        // A null name returns null without searching.
        if (name != null) {
            result = (Scene) scenes.find(name);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Loads with a full reset.
     */
    public final void loadTemplate(String templatePath, String templateName) {
        loadTemplate(templatePath, templateName, true);
    }

    /**
     * Releases the current resources if requested, then loads the given
     * template and creates its scenes, sprites, textures, sounds and fonts.
     */
    public final void loadTemplate(String templatePath, String templateName,
            boolean fullReset) {

        // keyMask is cleared so that keys held during loading are not seen afterwards.
        keyMask = 0;

        String lastTemplatePath = null;
        String lastTemplateName = null;

        // A full reset restores text size 16 and white text colours before any PageSetting entry
        // is read.
        if (fullReset) {
            this.defaultTextSize = 16;
            this.defaultTextColor = 0xffffff;
            this.defaultTextColorBright = 0xffffff;
        }

        // With no document yet, resources are released and a new document is made. A full reset
        // unloads, which saves changed state, and then makes a new document. Otherwise the
        // document and resources are kept and the current template is remembered so it can be
        // restored after this load.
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

        // Setting loading makes drawProgressBar show the bar.
        this.loading = true;

        FrameList newKeys = new FrameList(128,
                "GameCanvas._newKeys");

        this.allSprites = new FrameList(64,
                "GameCanvas._sptLoaded");

        // 读取模板中的全部键
        this.document.readKeys(templatePath, templateName, newKeys);

        {
            // Entries are handled in the order the template lists its keys, so a scene must
            // precede the sprites that name it as container, and a PageSetting must precede the
            // sprites that should use its defaults.
            int m = newKeys.size;
            SettingsTable si = new SettingsTable();
            for (int i = 0; i < m; i++) {
                TextBuffer tmp = (TextBuffer) newKeys.get(i);
                // 跳过注释行
                if (tmp.indexOf("_COMMENT_LINE_") == 0)
                    continue;
                    
                TextBuffer value;
                // progress stays true unless the entry's type is unknown, so untyped and 3D
                // entries still advance the bar.
                boolean progress = true;
                TextBuffer entry = this.document.get(tmp);
                // si holds one entry's settings at a time and is cleared after each one.
                si.load(entry);

                try {
                    // Entries without a type build nothing.
                    if ((value = si.getText("type")) != null) {

                        if (value.contentEquals("PageSetting")) {
                            SceneCanvas canvas = this;
                            canvas.defaultTextColor = si
                                    .getUInt("defaultTextColor", canvas.defaultTextColor);
                            canvas.defaultTextColorBright = si
                                    .getUInt("defaultTextColorBright",
                                            canvas.defaultTextColorBright);
                            canvas.defaultTextSize = si
                                    .getInt("defaultTextSize", canvas.defaultTextSize);
                        } 
                        else if (value.contentEquals("SceneSprite")) {
                            loadSceneDefinition(tmp, si, 0);
                        } 
                        else if (value.contentEquals("Scene3D")) {
                            loadSceneDefinition(tmp, si, 1);
                        }
                        else if (value.contentEquals("Sprite")) {
                            // Width and height default to -1; a negative value makes the sprite
                            // take its size from the texture further below.
                            int width = si.getInt("width", -1);
                            int height = si.getInt("height", -1);
                            width = Desktop.scale(width);
                            height = Desktop.scale(height);

                            Frame spr = new Frame(0, 0, width, height);

                            // If it has GUIType
                            if ((value = si.getText("GUIType")) != null) {
                                if (value.equalsIgnoreCase("BUTTON"))
                                    spr.guiType = 1;
                                else if (value.equalsIgnoreCase("EDITBOX")) {
                                    spr.guiType = 5;
                                    spr.persistent = si
                                            .getBoolean("persistent", false);
                                    
                                    // A maxLength below 1 becomes 1, and refusing empty input is
                                    // folded into the sign, so maxLength 8 with allowEmpty false
                                    // stores "-8," followed by the title, or by a single space
                                    // when there is none.
                                    int maxLength = si.getInt("maxLength", 10);
                                    if (maxLength <= 0) maxLength = 1;

                                    boolean allowEmpty = si.getBoolean("allowEmpty", true);
                                    if (!allowEmpty) maxLength = -maxLength;

                                    TextBuffer editBoxTitle = si.getText("title");
                                    TextBuffer tb = TextBuffer.of(
                                            new StringBuffer().append(maxLength)
                                            .append(",").toString());
                                    if (editBoxTitle != null) {
                                        tb.append(editBoxTitle);
                                    } else {
                                        tb.append(" ");
                                    }

                                    spr.guiData = tb;
                                } else if (value.equalsIgnoreCase("CHECKBOX")) {
                                    spr.guiType = 2;
                                    spr.guiData = TextBuffer.of(si
                                            .getText("group"));
                                    spr.persistent = si
                                            .getBoolean("persistent", false);
                                } else {
                                    if (value.equalsIgnoreCase("HYPERLINK") || value.equalsIgnoreCase("TIPLINK")) {
                                        // Hyperlinks get type 3 and tip links type 4; the link
                                        // target is kept in guiData.
                                        spr.guiType = value.equalsIgnoreCase("hyperlink") ? 3 : 4;
                                        spr.guiData = TextBuffer.of(si
                                                .getText("href"));
                                    }
                                }
                            }

                            // Text
                            TextBuffer text = null;
                            // Text comes from Application.languageTable under the LTID key when a
                            // non-empty entry exists there, and from the text entry otherwise.
                            boolean hasInLanguageTable = false;
                            if (Application.languageTable != null) {
                                TextBuffer languageID;
                                if ((languageID = si.getText("LTID")) != null
                                        && (text = (TextBuffer) Application.languageTable
                                                .get(languageID)) != null
                                        && text.length() != 0) {
                                    hasInLanguageTable = true;
                                }
                            }
                            if (!hasInLanguageTable) {
                                text = si.getText("text");
                            }
                            spr.setText(text);

                            spr.textSize = Desktop.scale(si.getInt(
                                    "textSize", this.defaultTextSize));
                            spr.textStyle = 0;
                            // Underline is on by default for hyperlinks and tip links.
                            if (si.getBoolean(
                                    "textUnderline",
                                    (spr.guiType == 3 || spr.guiType == 4))) {
                                spr.textStyle |= Font.STYLE_UNDERLINED;
                            }
                            if (si
                                    .getBoolean("textItalic", false)) {
                                spr.textStyle |= Font.STYLE_ITALIC;

                            }
                            if (si.getBoolean(
                                    "textBold", false)) {
                                spr.textStyle |= Font.STYLE_BOLD;
                            }

                            spr.textOffsetX = Desktop.scale(si.getInt("textOffsetX", 0));
                            spr.textOffsetY = Desktop.scale(si.getInt("textOffsetY", 0));

                            spr.textPadding = Desktop.scale(si.getInt("textPadding", 0));
                            spr.textFormatted = si.getBoolean("textFormatted",
                                    false);
                            spr.textColor = si.getUInt("textColor",
                                    this.defaultTextColor);
                            spr.textColorBright = si.getUInt("textColorBright",
                                    this.defaultTextColorBright);
                            spr.textShadow = si.getUInt("textShadow", -1);
                            if ((value = si.getText("textAlignment")) != null) {
                                // A recognised alignment also turns textFormatted on, while an
                                // unknown value leaves both unchanged.
                                boolean b = true;
                                if (value.equalsIgnoreCase( "LEFT"))
                                    spr.textAlignment = 0;
                                else if (value.equalsIgnoreCase("CENTER"))
                                    spr.textAlignment = 1;
                                else if (value.equalsIgnoreCase("RIGHT"))
                                    spr.textAlignment = 2;
                                else
                                    b = false;

                                if (b)
                                    spr.textFormatted = true;
                            }
                            if ((value = si.getText("bitmapFont")) != null) {
                                spr.font = findBitmapFont(value);
                            }
                            // Without bitmapFontBright, the bright state shares the normal font;
                            // findBitmapFont only looks in the map, so a font must be defined by
                            // an earlier BitmapFont entry.
                            if ((value = si.getText("bitmapFontBright")) != null) {
                                spr.brightFont = findBitmapFont(value);
                            } else {
                                spr.brightFont = spr.font;
                            }

                            // Visibility
                            spr.visible = si.getBoolean("visible", true);

                            // Color
                            spr.color = si.getUInt("color", -1);
                            // Bright colours default to the normal ones.
                            spr.colorBright = si.getUInt("colorBright", spr.color);

                            // Frame
                            spr.borderColor = si.getUInt("frame", -1);
                            spr.borderColorBright = si.getUInt("frameBright", spr.borderColor);
                            spr.frameBevel = si.getInt("frameBevel", 0);

                            spr.frameBevelBright = si.getInt(
                                            "frameBevelBright", 0);

                            spr.frameBevelThickness = si.getInt(
                                    "frameBevelThickness", 1);
                            // status accepts STATUS_NORMAL (0), STATUS_BRIGHT (1) or a plain
                            // number.
                            int status = 0;
                            if ((value = si.getText("status")) != null) {
                                if (value.contentEquals("STATUS_NORMAL"))
                                    status = 0;
                                else if (value.contentEquals("STATUS_BRIGHT"))
                                    status = 1;
                                else
                                    status = value.intValue();
                            }
                            spr.state = status;

                            // Texture
                            boolean firstFrameOnly = si.getBoolean("firstFrameOnly", false);
                            boolean reserveTextureInWarehouse = si.getBoolean("reserveTextureInWarehouse", false);
                            // All three textures come through the cache, and
                            // reserveTextureInWarehouse marks each one as kept.
                            AnimatedImage img1 = this.loadTexture(
                                    si.getText("texture"), false,
                                    firstFrameOnly, reserveTextureInWarehouse);
                            AnimatedImage img2 = this.loadTexture(
                                    si.getText("textureBright"), false,
                                    firstFrameOnly, reserveTextureInWarehouse);
                            AnimatedImage img3 = this.loadTexture(
                                    si.getText("textureAlpha"), false,
                                    firstFrameOnly, reserveTextureInWarehouse);
                            spr.textureTransparency = si.getInt("textureTransparency", 0);
                            spr.textureTiling = si.getBoolean(
                                    "textureTiling", false);

                            spr.keepTextureSize = si.getBoolean(
                                    "keepTextureSize", false);

                            spr.textureOffsetX = Desktop.scale(si.getInt("textureOffsetX", 0));
                            spr.textureOffsetY = Desktop.scale(si.getInt("textureOffsetY", 0));

                            boolean animated = si.getBoolean("animationEnabled", true);
                            spr.animationMode = animated ? 1 : 0;

                            // texture size
                            if (img1 != null || img2 != null) {
                                // With only a normal texture, the bright state reuses it, and
                                // animationEnabled is copied into both images.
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

                                spr.setImages(img1,
                                    img2,
                                    img3,
                                    si.getInt("clipX", -1),
                                    si.getInt("clipY", -1),
                                    si.getInt("clipW", -1),
                                    si.getInt("clipH", -1),
                                    true);

                                img1 = img1 != null ? img1 : img2;

                                // 未给出尺寸时按纹理计算精灵尺寸
                                boolean sizeFromTexture = !(width >= 0 && height >= 0
                                        || img1 == null);
                                // The size is taken from the texture only when width or height was
                                // negative and an image exists; the size that setImages left on
                                // the sprite is then scaled and divided by the image's
                                // playbackRate.
                                if (sizeFromTexture) {
                                    spr.width = Desktop.scale(spr.width);
                                    spr.height = Desktop.scale(spr.height);
                                    spr.width /= img1.playbackRate;
                                    spr.height /= img1.playbackRate;
                                }
                            }

                            // wide screen
                            if (si.getBoolean("wideScreenAutoFit",
                                    false) && ScreenInfo.wideScreen == 1) {
                                // wideScreenAutoFit stretches by 400/320 when the unscaled size is
                                // under 400, using width in orientation 2 and height in
                                // orientation 0; 240 becomes 300.
                                if (ScreenInfo.orientation == 2) {
                                    if (Desktop.unscale(spr.width) < 400)
                                        spr.width = spr.width * 400 / 320;
                                } else if (ScreenInfo.orientation == 0 && Desktop.unscale(spr.height) < 400) {
                                    spr.height = spr.height * 400 / 320;
                                }
                            }

                            // The container is the scene named by the container entry; CENTER
                            // centres the sprite within it, so a container 240 wide and a sprite
                            // 100 wide give x = 70.
                            ItemList itemList = ((ItemList) this
                                    .findContainer(si));

                            if ((value = si.getText("x")) != null) {
                                spr.x = value.contentEquals("CENTER") ? (itemList.width - spr.width) >> 1
                                        : Desktop.scale(value.intValue());

                            }
                            if ((value = si.getText("y")) != null) {
                                spr.y = value.contentEquals("CENTER") ? (itemList.height - spr.height) >> 1
                                        : Desktop.scale(value.intValue());

                            }

                            // Without z, the sprite's z is the container's current item count, so
                            // later sprites get higher values.
                            int spriteZ = 0;
                            boolean hasZ;
                            TextBuffer z;
                            if ((z = si.getText("z")) != null) {
                                hasZ = true;
                                spriteZ = z.intValue();
                            } else {
                                hasZ = false;
                            }

                            if (itemList.navigationMode == 0) {

                                if ((value = si.getText("index")) != null) {
                                    int gameAction = 0;
                                    // Direction names and ACTION or ENTER become game actions that
                                    // handleKey matches; any other value stores its first
                                    // character's code, so "5" stores 53, the '5' key code.
                                    if (value.compareTo("LEFT") == 0)
                                        gameAction = 2;
                                    else if (value.compareTo("RIGHT") == 0)
                                        gameAction = 5;
                                    else if (value.compareTo("UP") == 0) 
                                        gameAction = 1;
                                    else if (value.compareTo("DOWN") == 0)
                                        gameAction = 6;
                                    else if (value.compareTo("ACTION") == 0
                                            || value.compareTo("ENTER") == 0)
                                        gameAction = 8;

                                    if (gameAction != 0)
                                        spr.indexKey = gameAction;
                                    else 
                                        spr.indexKey = value.charAt(0);
                                        
                                }

                                // Index offsets are shifted by 10000 so that negative values fit
                                // in two unsigned 16-bit halves of indexOffset. Example: offsets -5 and 3
                                // give (9995 << 16) | 10003.
                                int xOffset = Desktop.scale(si.getInt("indexOffsetX",
                                        0)) + 10000;
                                int yOffset = Desktop.scale(si.getInt("indexOffsetY",
                                        0)) + 10000;
                                spr.indexOffset = (xOffset << 16) | yOffset;
                            }

                            // Normalization applies only when scaleFactor differs from 65536, and
                            // never to tiled textures.
                            if (Desktop.scaleFactor != 65536 &&
                                (si.getBoolean("normalizeTexture", false) || this.normalizeTextures)) {
                                if (!spr.textureTiling) {
                                    spr.normalize(this.normalizeTextures);
                                }

                            }
                            FrameList itemSprites = itemList.items;
                            int number;
                            // A positive number adds that many sprites named base plus index, so
                            // "star" with 3 gives star0, star1 and star2. The first is the parsed
                            // sprite and the rest are copies, each one also tracked in allSprites,
                            // and defaultFocus later refers to the parsed one.
                            if ((number = si.getInt("number", 0)) > 0) {
                                String baseName = tmp.toString();
                                for (int i1 = 0; i1 < number; i1++) {
                                    Frame spriteChip;
                                    if (i1 == 0) {
                                        spriteChip = spr;
                                    } else {
                                        spriteChip = spr.copy();
                                    }

                                    spriteChip.z = hasZ ? spriteZ : itemSprites.size;
                                    itemList.add(
                                            new StringBuffer().append(baseName)
                                                    .append(i1).toString(),
                                            spriteChip);
                                    this.allSprites.add(spriteChip);
                                }

                            } else {
                                spr.z = hasZ ? spriteZ : itemSprites.size;
                                itemList.add(tmp.toString(),
                                    spr);
                                this.allSprites.add(spr);
                            }

                            // if canFocused
                            if (spr.guiType != 0 && si.getBoolean("defaultFocus", false))
                                itemList.selected = spr;
                        } // if spr == "Sprite"
                        else if (!value.contentEquals("Group3D") && !value.contentEquals("Chip3D")
                                && !value.contentEquals("Fog") && !value.contentEquals("Light")
                                && !value.contentEquals("LOD")) {
                            // Group3D, Chip3D, Fog, Light and LOD build nothing here; Texture and
                            // Sound entries are stored under the entry name for lookup through
                            // textureMap.
                            if (value.contentEquals("Texture")) {
                                TextBuffer urlL;
                                if ((urlL = si.getText("src")) != null) {
                                    putResource(
                                            tmp,
                                            this.loadTexture(
                                                    urlL,
                                                    si.getBoolean("powerOf2", false),
                                                    si.getBoolean("firstFrameOnly", false),
                                                    si.getBoolean("reserveTextureInWarehouse", false)));
                                }
                            } else if (value.contentEquals("Sound")) {
                                TextBuffer urlL;
                                if ((urlL = si.getText("src")) != null) {
                                    boolean prepared = si.getBoolean("prepared", true);
                                    putResource(
                                            tmp,
                                            this.sounds.load(this.templatePath, urlL.toString(), prepared));
                                }
                            } else if (value.contentEquals("BitmapFont")) {
                                TextBuffer fontFileL;
                                // A font name already in the map is not loaded again; the bitmap's
                                // first frame is cut into a grid of columns by rows, and both
                                // counts must be positive.
                                if (findBitmapFont(tmp) == null) {
                                    if ((fontFileL = si.getText("bitmap")) != null) {
                                        int columns = si.getInt("columns", 0);

                                        int rows = si.getInt("rows", 0);

                                        int caseConvertion = si.getInt(
                                            "caseConvertion", 1);

                                        int startCode = si.getInt(
                                            "startCode", 0x20);

                                        int transparency = si.getInt(
                                            "transparency", 0);

                                        boolean monospace = si.getBoolean(
                                            "monospace", true);

                                        if (fontFileL != null && columns > 0
                                                && rows > 0) {

                                            AnimatedImage animImg = this.loadTexture(
                                                    fontFileL, false, true, si.getBoolean("reserveTextureInWarehouse", false));

                                            Font2 f = new Font2(animImg.currentImage, columns,
                                                    rows, caseConvertion, startCode,
                                                    transparency, monospace);
                                            this.bitmapFontMap.put(TextBuffer.of(tmp),
                                                f);

                                            // The font is scaled only when normalizeBitmap is set
                                            // and scaleFactor differs from 65536.
                                            if (Desktop.scaleFactor != 65536) {
                                                if (si.getBoolean("normalizeBitmap", false)) {
                                                    f.scale(Desktop.scaleFactor);
                                                }

                                            }
                                        }
                                    }
                                }// Font doesn't exists
                            } 
                            else if (value.contentEquals("checkboxGroup")) {
                                findContainer(si);
                            } else {
                                // Unknown types do not advance the progress bar.
                                progress = false;
                            }
                        }
                    }
                    if (progress) {
                        // Progress is reported only when i is divisible by 4; with 50 entries, i =
                        // 20 shows 40 percent.
                        if ((i & 1) == 0 && (i >> 1 & 1) == 0) {
                            setLoadProgress(i * 100 / m);
                        }
                    }
                } catch (Exception e) {

                    // A failing entry is logged with its key and raw value, and loading carries on
                    // with the next entry.
                    Application
                            .println("Exception in loading template:\t"
                                    + tmp + " = " + entry);
                    e.printStackTrace();
                }

                //  Del all key/value pairs
                si.clear();
            } // for

        }

        // Clip origins are adjusted once all sprites exist.
        if (Desktop.scaleFactor != 65536) {
            applyTextureScale();
        }
            
        setLoadProgress(100);

        // remove newKeys
        newKeys.removeAll();
        // Both working lists are emptied; the sprites stay in their scenes.
        this.allSprites.removeAll();

        this.loading = false;

        // Buffers are rebuilt both before and after onLoaded, so buffered scenes show the loaded
        // state and any changes the hook makes.
        this.refreshBufferedScenes();

        this.onLoaded();

        this.refreshBufferedScenes();

        ItemList scene;
        // Each scene that has both a listener and a selection, for example one set by
        // defaultFocus, is told the selection changed from null.
        for (int i = 0, m = this.scenes.size; i < m; i++) {
            scene = (ItemList) this.scenes.get(i);
            if (scene.listener != null) {
                if (scene.selected != null)
                    scene.listener.selectionChanged(null,
                        scene.selected);
            }
        }

        // A full reset drops the selection; otherwise the remembered template name and path are
        // put back and passed to document.reloadTemplate.
        if (fullReset) {
            this.selectedSprite = null;
        } else {
            if (lastTemplateName != null) {
                this.templateName = lastTemplateName;
                this.templatePath = lastTemplatePath;
            }

            this.document.reloadTemplate(this.templatePath, this.templateName);
        }

        // Events queued during loading are dropped and lastKeyCode is cleared, so a key held
        // across the load counts as new.
        Application.clearAllEvents();
        this.lastKeyCode = 0;

        Application.gc();
    }

    /**
     * Builds a scene from a SceneSprite or Scene3D entry; only kind 0 creates an ItemList, and
     * other kinds add nothing. Sizes default to the canvas, and a width containing '%' is a share
     * of the canvas width rounded to the nearest pixel, so 75% of 176 gives 132.
     */
    private void loadSceneDefinition(TextBuffer name, SettingsTable si, int kind) {
        int containerWidth = this.screenWidth;
        int containerHeight = this.screenHeight;
        TextBuffer text;

        // bounds
        if ((text = si.getText("width")) != null) {
            int value = si.getInt("width", 0);
            if (text.indexOf('%') != -1) {
                value = (int) (this.screenWidth * value * 0.01f + 0.5f);
            } else {
                value = Desktop.scale(value);
            }
            containerWidth = value;
        }
        if ((text = si.getText("height")) != null) {
            int value = si.getInt("height", 0);
            if (text.indexOf('%') != -1) {
                value = (int) (this.screenHeight * value * 0.01f + 0.5f);
            } else {
                value = Desktop.scale(value);
            }
            containerHeight = value;
        }
        // CENTER centres the scene on the canvas; otherwise x is scaled and, when
        // virtualContainerWidth is given, shifted by half the gap between the canvas and the
        // scaled virtual width, so a canvas of 240 and a virtual width of 200 move it 20 to the
        // right.
        int spriteX;
        if ((text = si.getText("x")) != null
                && text.contentEquals("CENTER"))
            spriteX = (this.screenWidth - containerWidth) >> 1;
        else {
            spriteX = Desktop.scale(si.getInt("x", 0));
            int virtualWidth;
            if ((virtualWidth = si.getInt("virtualContainerWidth", 0)) > 0)
                spriteX += (this.screenWidth - Desktop.scale(virtualWidth)) >> 1;
        }

        int spriteY;
        if ((text = si.getText("y")) != null
                && text.contentEquals("CENTER"))
            spriteY = (this.screenHeight - containerHeight) >> 1;
        else {
            spriteY = Desktop.scale(si.getInt("y", 0));
            int virtualHeight;
            if ((virtualHeight = si.getInt("virtualContainerHeight", 0)) > 0)
                spriteY += (this.screenHeight - Desktop.scale(virtualHeight)) >> 1;
        }

        int bkgColor = si.getUInt("bkgColor", -1);
        boolean reserveTextureInWarehouse = si.getBoolean("reserveTextureInWarehouse", false);
        // Only the first frame of the background texture is loaded.
        AnimatedImage bkgImage = this.loadTexture(
                si.getText("bkgTexture"),
                false, true, reserveTextureInWarehouse);

        Scene spriteScene = null;
        if (kind == 0) {
            int textColor = si.getUInt("indexTextColor", 16776960);
            si.getInt("indexTextSize", 14);
            int indexOffsetX = si.getInt("indexOffsetX", 0);
            indexOffsetX = Desktop.scale(indexOffsetX);
            int indexOffsetY = si.getInt("indexOffsetY", 0);
            indexOffsetY = Desktop.scale(indexOffsetY);

            int navMode = 0;
            // INDEX_MODE stores 0, which handleKey matches by index keys; DVD_MODE stores 1, in
            // which handlePointer makes the touched control the selection; any other text is read
            // as a number.
            if ((text = si.getText("navigationMode")) != null) {
                if (text.contentEquals("INDEX_MODE"))
                    navMode = 0;
                else if (text.contentEquals("DVD_MODE"))
                    navMode = 1;
                else
                    navMode = text.intValue();
            }
            
            spriteScene = new ItemList(spriteX, spriteY, containerWidth, containerHeight,
                    bkgColor, bkgImage, textColor,
                    indexOffsetX, indexOffsetY, navMode);
        }
        
        if (spriteScene != null) {
            
            // When buffered is set, addScene creates the buffer as it adds the scene.
            spriteScene.shown = si.getBoolean("visible", true);
            spriteScene.buffered = si.getBoolean("buffered", false);
            spriteScene.transparentColor = si.getUInt("transparentColor", 0);

            this.addScene(name.toString(), spriteScene);
        }
    }

    /**
     * A null key returns null without touching the cache; keepInStore is OR-ed, so a shared
     * texture stays reserved once any entry asks for it.
     */
    private AnimatedImage loadTexture(TextBuffer key, boolean powerOf2,
            boolean firstFrameOnly, boolean reserveTextureInWarehouse) {
        AnimatedImage img;
        if (key != null) {
            img = this.textures.loadEntry(
                this.templatePath, key.toString(), powerOf2, firstFrameOnly);
        } else {
            img = null;
        }
        if (img != null) {
            img.keepInStore |= reserveTextureInWarehouse;
        }
        return img;
    }
    
    /**
     * A temporary key is built for the lookup and recycled afterwards; a null name returns null.
     */
    public final Font2 getBitmapFont(String bitmap) {
        if (bitmap == null) {
            return null;
        }
        TextBuffer key = TextBuffer.of(bitmap);
        Font2 f = findBitmapFont(key);
        key.recycle();
        return f;
    }

    private Font2 findBitmapFont(TextBuffer key) {
        if (key == null) return null;
        return (Font2) this.bitmapFontMap.get(key);
    }
    
    public final AnimatedImage getTexture(String name) {
        if (name == null) {
            return null;
        }
        TextBuffer key = TextBuffer.of(name);
        AnimatedImage result = (AnimatedImage) this.textureMap.get(key);
        key.recycle();
        return result;
    }
    
    /**
     * The key is copied so the caller can reuse its buffer; releaseResources recycles the copies.
     */
    private void putResource(TextBuffer key, Object value) {
        this.textureMap.put(TextBuffer.of(key), value);  
    }
    
    public void setSpriteVisible(Frame spr, boolean visible) {
        spr.visible = visible;
    }

    /**
     * The link target is loaded from the current template path with a full reset, and null is
     * ignored.
     */
    public void reloadTemplate(TextBuffer tb) {
        if (tb != null) {
            this.loadTemplate(this.templatePath, tb.toString(), true);
        }
    }

    /**
     * Returns null when the entry names no container or when no scene has that name.
     */
    private Scene findContainer(SettingsTable si) {
        TextBuffer key;
        Scene container = null;
        if ((key = si.getText("container")) != null) {
            container = this.getScene(key.toString());
        }
        return container;
    }
    
    /**
     * Converts each non-tiled sprite's clip origin from the image's original size to its frame
     * size, using savedImage when image is null; clipX 40 with an original width of 200 and a
     * frame width of 100 becomes 20. Only clipX and clipY change.
     */
    private void applyTextureScale() {
        int n = allSprites.size;
        for (int i = 0; i < n; i++) {
            Frame sprite = (Frame) allSprites.get(i);
            if (sprite.textureTiling) continue;

            AnimatedImage img = sprite.image;
            if (img == null) {
                img = sprite.savedImage;
            }
            if (img != null && (img.originalWidth != img.frameWidth || img.originalHeight != img.frameHeight)) {
                sprite.clipX = sprite.clipX * img.frameWidth / img.originalWidth;
                sprite.clipY = sprite.clipY * img.frameHeight / img.originalHeight;
            }
        }
    }

}
