/*
 * Runs a singleton menu screen for a javax.microedition.lcdui game. update and handleInput read
 * keys through MainCanvas.consumeKey and move a page (state), a step (subState) and several shared
 * cursor fields. render, paint and the draw helpers then paint the matching page from uiSprites,
 * labelIds and panelColors. State 10 plays an opening animation, after which a five-tab header
 * opens the status, item, skill, quest and system pages. List pages are filled into selectedData
 * and itemCount by prepare, resetSelection or buildQuestList before drawing, and map selection,
 * story playback and a standalone shop reuse the same fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Created lazily by getInstance; callers of getInstance share this one object and its cursor
     * fields.
     */
    private static GameScreen instance;
    /**
     * Top-level page. update, render and changeState use 0 for the tab header, 1, 2, 3, 4 and 8
     * for the list pages, 5 for the system menu and 10 for the opening animation. handleInput and
     * paint instead read it as the system-menu sub-page 0 to 5.
     */
    public int state;
    /**
     * Step inside a page. In state 2 it selects the category column, the item grid, the action
     * menu and the follow-up dialogs (3 to 5, 8, 9 and 13 to 15). States 3 and 8 and the
     * standalone shop use their own smaller step sets.
     */
    private int subState;
    /**
     * System-menu sub-page used while state is 5: 0 is the list, 1 to 4 are the panels drawn by
     * drawSavePanel, drawSoundPanel, drawHelpPanel and drawQuitPanel, and 5 hands input and
     * drawing to ShopMenu.
     */
    private int action;
    /**
     * Table read once from a resource in loadResources and kept across instances.
     */
    private static short[][] tileData;
    /**
     * Header tab position 0 to 4; update wraps it at both ends, and confirming opens state cursor
     * + 1.
     */
    public int cursor;
    /**
     * Main cursor, reused by page: system-menu row, item category 0 to 5, skill or quest row, shop
     * grid row and map party position. changeState zeroes it, so when a specific row is wanted it
     * must be set after changeState, as the stock page does with row 5.
     */
    private int menuSel;
    /**
     * Secondary cursor: grid row in the item list, grid column in the shop grids, the two-option
     * choice in panels, and the top line of the help text.
     */
    private int subSel;
    /**
     * Third cursor: grid column in the item list, action slot in the skill slot picker, and
     * purchase quantity 1 to 100 in the shop dialogs.
     */
    private int subSel2;
    /**
     * Overloaded value: the row of subMenuIds for the item action menu, the yes or no choice in
     * the skill upgrade dialog, and the total price of a pending purchase in the shop dialogs.
     */
    private int mode;
    /**
     * Highlighted entry of the item action menu. In the skill upgrade and purchase dialogs it
     * instead records the last outcome, 1 for a shortfall and 2 for success, so that closing the
     * popup can choose the next step.
     */
    private int index;
    /**
     * Row of the gem picker, slot of the action bar picker, or sale quantity, depending on the
     * item step; setSubState resets it for each of those steps.
     */
    private int page;
    /**
     * Column 0 to 3 of the gem picker; a gem's position in candidates is (page << 2) + column.
     */
    private int column;
    /**
     * Scratch values: the category and id of the item shown in a detail pane, or the map view's
     * scroll offset in pixels after initMap and updateMapSelect.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Scratch values for render and drawMap: the enhance level and socket count of the shown item,
     * or a marker's position inside the map box.
     */
    private int drawX;
    private int drawY;
    /**
     * Scratch value holding a stat id, gem id or angle between two uses in the same draw call.
     */
    private int tmp;
    /**
     * List built for the current page: an item record during the action steps, skill ids after
     * prepare(3), quest ids after buildQuestList, or party indexes after initMap. Render and
     * update index it with menuSel, so it has to be rebuilt whenever the page changes.
     */
    private short[] selectedData;
    /**
     * System menu entries stored as values, not labels. selectMenuAction and selectAction map
     * values above 10 to the ShopMenu sub-page and values 1 to 4 to panels, and paint looks up
     * textTable by the value. There are nine entries, so the menu cursor runs 0 to 8.
     */
    private static byte[] menuOrder = new byte[]{ 12, 11, 14, 15, 20, 1, 2, 3, 4 };
    /**
     * Glyph tables for the menu labels, read from a resource on first load and indexed by
     * menuOrder values.
     */
    private static short[][] textTable;
    /**
     * Glyph-id arrays for drawRubyText, indexed as [group][entry]. Group 2 doubles as stat names
     * indexed by stat id, group 5 as item action names indexed by action id minus 3, and group 7
     * holds the system panel texts.
     */
    public static final short[][][] labelIds = { { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 8, 9 }, { 12, 13 }, { 12, 13 }, { 12, 13 } },
            { { 14 }, { 15, 16 }, { 17, 18 }, { 19, 20 }, { 24, 14 }, { 21, 22, 7, 23 }, { 24, 14 }, { 25, 26, 27, 28, 29, 30, 31, 32 },
            { 33, 34 }, { 35, 36 }, { 35, 36, 37, 38 }, { 39, 36, 40, 41 }, { 42, 38, 24, 14 } },
            { { 43, 17 }, { 44, 45 }, { 46, 47 }, { 175, 176 }, { 177, 160 }, { 15, 16 }, { 173, 174 }, { 4, 174 }, { 59, 60 }, { 50, 51 },
            { 54, 57 }, { 59, 60 }, { 63, 62 }, { 61, 62 }, { 52, 62 }, { 53, 62 }, { 15, 16 }, { 15, 16 } },
            { { 64, 65 }, { 66, 14 }, { 67, 68 }, { 41, 55 }, { 69, 70 }, { 64, 65, 71, 58, 30 }, { 42, 38, 24, 14 }, { 72, 73 },
            { 74, 75 }, { 24, 14 }, { 66, 14, 37, 38 }, { 78, 43 }, { 79 }, { 80, 81 }, { 180, 56 } },
            { { 82, 83 }, { 84, 85 }, { 86, 87 }, { 88, 89 }, { 90, 136 }, { 12, 13 } },
            { { 39, 36 }, { 92, 93 }, { 94, 95 }, { 2, 3 }, { 96, 38 }, { 71, 58, 30 }, { 67, 68 } },
            { { 39, 36, 40, 41 }, { 39, 36, 37, 38 }, { 80, 81, 41, 55 }, { 92, 93, 37, 38 } },
            { { 97, 98, 10, 11 }, { 99, 100 }, { 64, 65 }, { 101, 102 }, { 103, 67 }, { 171, 172, 12, 13 }, { 106, 107, 108, 109 },
            { 101, 102 }, { 110, 111, 99, 100, 112 }, { 110 }, { 111 }, { 113, 55, 64, 65 }, { 110, 111, 103, 67, 25, 26, 112 } },
            { { 114, 115, 25, 26 }, { 116, 117, 99, 100 }, { 118, 25, 26 }, { 116, 117, 99, 100, 112 }, { 119, 120 } },
            { new short[0], { 121, 122, 123, 124 }, { 125, 126, 127 }, { 128, 129, 130, 131 }, { 134, 134, 137, 109 } } };
    /**
     * Draws item and skill icons for drawCell, picking frames by the ids stored in
     * GameData.itemStats and skillInfo.
     */
    public static AnimatedSprite tileRenderer;
    public static ImageLoader animation;
    /**
     * Sprite sheet for frames, regions, panel corners and the opening animation; it is reloaded on
     * every loadResources call.
     */
    public static ImageLoader uiSprites;
    /**
     * Optional sprite for drawItemIcon, skipped while null.
     */
    public static ImageLoader level;
    /**
     * Map rectangles as rows of x, y, width, height and a flag. drawMap draws them at half size,
     * with flag -1 giving a different fill, and initMap centres the view on one of them.
     */
    private short[][] mapRects;
    /**
     * Extra filled rectangles in the same x, y, width, height layout, also drawn at half size.
     */
    private short[][] mapBlocks;
    /**
     * Set by input and by state changes; render and drawMap repaint their static layers while it
     * is true and clear it afterwards.
     */
    public static boolean redrawNeeded = true;
    /**
     * Entry count for the list on screen; drawStory reuses it as the current line within a page.
     */
    private int itemCount;
    /**
     * First visible row, recomputed from the cursor during rendering; drawStory reuses it as the
     * first line of the page.
     */
    private int scrollTop;
    /**
     * Sprite drawn by drawMapLayer at a fixed point.
     */
    private ImageLoader cursorSprite;
    /**
     * Action ids for each item kind, chosen by mode. Ids 3 to 7 have their own branches in
     * update's step 2; the rest, 8 and 9, become the next step directly.
     */
    private static final byte[][] subMenuIds = new byte[][] { { 6, 9 }, { 6, 9 }, { 7, 8, 9 }, { 9 } };
    /**
     * Indexes into GameState.pendingEvents[5] of the entries the socket step may insert. Two
     * passes in update fill it, and it is cleared after an insertion.
     */
    private short[] candidates;
    /**
     * Count of filled candidates; it equals the array length once both passes finish.
     */
    private short candidateCount;
    /**
     * Help lines shown five at a time; the scroll limit helpText.length - 5 assumes at least five
     * lines.
     */
    public final String[] helpText;
    /**
     * Forces the item page base layer to be redrawn once while an overlay step (2 or higher) is
     * active; render clears it.
     */
    private boolean pendingRedraw;
    /**
     * Screen positions of the four equipment cells, indexed by category minus 1.
     */
    private int[][] buttonPos;
    /**
     * Order of stat ids on the status page; the entries pair up into two columns, with rows 28
     * pixels apart.
     */
    private static final byte[] iconOrder;
    public boolean confirmed;
    /**
     * When set, the next drawIconBox call skips region 9 and clears the flag; markDirty and
     * several panel drawers set it.
     */
    private boolean dirty;
    /**
     * Rows 0 to 7 are color lists for nested rectangles in drawPanelFrame, one inset pixel per
     * color. Rows 12 to 19 name the base style to fill with and, for some, a corner flag. Rows 8
     * to 11 are empty.
     */
    private static final int[][] panelColors;
    /**
     * True from loadStory until stopStory.
     */
    public static boolean loading;
    /**
     * Glyph lines of the current story; null when no text was loaded or the story has ended.
     */
    private short[][] storyText;
    /**
     * Progress added to textPos on each advanceStory call; four times this while key 16 is held.
     */
    private byte textSpeed;
    /**
     * Progress needed to finish: four steps per glyph of storyText, or 60 when the story has no
     * text.
     */
    private short textTotal;
    /**
     * Progress counter compared with textTotal. Once it is larger, the continue label shows and
     * the next advance ends the story.
     */
    private short textPos;
    /**
     * Index of the line being typed; lines are shown in pages of four.
     */
    private byte textLine;
    /**
     * Index of the last glyph shown on the line being typed.
     */
    private byte textChar;
    /**
     * Picture behind the story text, loaded by number and cleared by stopStory.
     */
    private Image storyImage;
    /**
     * Shop payment mode set by openShop. 0 pays gold at 20 times the item's price stat, and 1 pays
     * with held items of category 5, id 4, at the plain price stat. Other values make confirm do
     * nothing.
     */
    private int currency;
    /**
     * Row of GameData.shopStock that the standalone shop lists.
     */
    private int stockList;
    /**
     * Five rows of four shorts, created with -1 in column 0.
     */
    private short[][] slots;

    static {
        // Stat ids in display order for the status page's eight stat lines.
        iconOrder = new byte[] { 6, 7, 8, 2, 1, 3, 4, 0 };
        // Styles 0 to 7 list their colors from outer to inner. Styles 12 to 19 name a base style
        // first, and for 13, 15 and 18 a second value of 0 or 1 flips the corner decoration.
        panelColors = new int[][] { { 2168320, 12355597, 5059328, 1464159 }, { 2168320, 15644928, 12355597, 2168320, 1464159 },
                { 2168320, 15644928, 2168320, 1464159 }, { 2168320, 12355597, 5059328, 1464159 },
                { 3479610, 15644928, 1116161 }, { 2168320, 15644928, 2168320, 1191486 },
                { 7418670, 16771645, 4003882, 13531906 }, { 7418670, 16771645, 4003882, 1464159 }, new int[0], new int[0],
                new int[0], new int[0], { 0 }, { 2, 0 }, { 1 }, { 2, 1 }, { 3 }, { 4 }, { 5, 0 }, { 3 } };
        // No story is loading when the class is first used.
        GameScreen.loading = false;
    }
    
    /**
     * Routes a menuOrder value to the system-menu sub-page stored in action, for use while state
     * is 5. Values above 10 are folded to 5 and open ShopMenu on tierLevels in mode 2, passing the
     * menu row as a byte. Values 1 to 4 reset the panel choice to its first option, and 0 just
     * returns to the list. Example: row 0 holds 12, so confirming it sets action to 5 and opens
     * ShopMenu with row 0.
     */
    private void selectAction(int n) {
        if (n > 10) {
            this.action = 5;
            n = 5;
        }
        else {
            this.action = n;
        }
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // Panels start on their first option each time they open.
                this.subSel = 0;
                return;
            }
            case 5: {
                ShopMenu.getInstance().openMenu(ShopMenu.tierLevels, 2, (byte)this.menuSel);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Same routing as selectAction, but it stores the page in state. This matches handleInput and
     * paint, which read state for the system menu.
     */
    private void selectMenuAction(int n) {
        if (n > 10) {
            this.state = 5;
            n = 5;
        }
        else {
            this.state = n;
        }
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4: {
                this.subSel = 0;
                return;
            }
            case 5: {
                ShopMenu.getInstance().openMenu(ShopMenu.tierLevels, 2, (byte)this.menuSel);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Returns the system menu to its list with the first row and first option selected; state 0
     * here is the list in handleInput's numbering.
     */
    public final void reset() {
        this.state = 0;
        this.menuSel = 0;
        this.subSel = 0;
        this.subSel2 = 0;
    }
    
    /**
     * Runs one input step of the system menu when it is driven through state, as paint draws it.
     * Most branches return right after the key they consume, so one call acts on one press.
     * Returning to the list goes through selectMenuAction(0) plus a redraw request.
     */
    public final void handleInput() {
        switch (this.state) {
            case 0: {
                if (MainCanvas.consumeKey(8)) {
                    // Moving back from row 0 wraps to the last row, which is 8 for the nine
                    // menuOrder entries.
                    this.menuSel = ((--this.menuSel < 0) ? (GameScreen.menuOrder.length - 1) : this.menuSel);
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    // Moving forward past the last row wraps to row 0.
                    this.menuSel = ((++this.menuSel >= GameScreen.menuOrder.length) ? 0 : this.menuSel);
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    // The value stored at the row, not the row number, picks the page: row 5 holds
                    // 1 and opens the first panel.
                    this.selectMenuAction(GameScreen.menuOrder[this.menuSel]);
                    GameCanvas.requestRedraw();
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    // Key 8192 leaves the menu by switching GameCanvas to its state 1.
                    GameCanvas.getInstance().setState(1);
                    return;
                }
                break;
            }
            case 1: {
                // While a popup shows, the panel ignores other keys; key 12304 closes it and
                // returns to the list.
                if (GameCanvas.showPopup) {
                    if (MainCanvas.consumeKey(12304)) {
                        GameCanvas.showPopup = false;
                        this.selectMenuAction(0);
                        GameCanvas.requestRedraw();
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    this.subSel = 0;
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    this.subSel = 1;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    // Option 0 saves and option 1 returns to the list.
                    switch (this.subSel) {
                        case 0: {
                            // The record name depends on GameData.saveSlot: slot 0 writes s21 and
                            // any other slot writes s22. Either outcome is reported through
                            // TextTyper.
                            if (GameData.getInstance().saveGame((GameData.saveSlot == 0) ? "s21" : "s22")) {
                                TextTyper.getInstance().start(5, "存档成功!".toCharArray());
                                return;
                            }
                            TextTyper.getInstance().start(5, "存档失败!".toCharArray());
                            return;
                        }
                        case 1: {
                            this.selectMenuAction(0);
                            GameCanvas.requestRedraw();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    this.selectMenuAction(0);
                    GameCanvas.requestRedraw();
                    return;
                }
                break;
            }
            case 2: {
                // adjustSound consumes keys 1 and 2 to change the volume before the exit key is
                // checked, so both can act in one call.
                adjustSound();
                if (MainCanvas.consumeKey(8192)) {
                    this.selectMenuAction(0);
                    GameCanvas.requestRedraw();
                    return;
                }
                break;
            }
            case 3: {
                if (MainCanvas.consumeKey(8)) {
                    this.subSel = ((--this.subSel < 0) ? 0 : this.subSel);
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    // Scrolling down stops at helpText.length - 5 so the five-line window stays
                    // filled; with the 26 lines set in the constructor, the top line runs 0 to 21.
                    this.subSel = ((++this.subSel >= this.helpText.length - 5) ? (this.helpText.length - 5) : this.subSel);
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    this.selectMenuAction(0);
                    GameCanvas.requestRedraw();
                    return;
                }
                break;
            }
            case 4: {
                if (MainCanvas.consumeKey(8)) {
                    this.subSel = 0;
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    this.subSel = 1;
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    switch (this.subSel) {
                        case 0: {
                            // Option 0 hands MainCanvas the QuestLog instance as the next scene;
                            // option 1 returns to the list.
                            MainCanvas.getInstance().setNextScene(QuestLog.getInstance());
                            return;
                        }
                        case 1: {
                            this.selectMenuAction(0);
                            GameCanvas.requestRedraw();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    this.selectMenuAction(0);
                    GameCanvas.requestRedraw();
                }
                break;
            }
            case 5: {
                // ShopMenu owns input on this page. A false result from its handleInput means it
                // closed, so the menu returns to its list.
                if (!ShopMenu.getInstance().handleInput()) {
                    this.selectMenuAction(0);
                    GameCanvas.requestRedraw();
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws a two-option panel with the title labelIds[7][12] and the options labelIds[7][9] and
     * [7][10], 30 pixels apart; n is the highlighted option. The highlighted option gets sprite
     * frame 17 and a color set just before its label, and the other gets frame 18.
     */
    private void drawQuitPanel(final Graphics graphics, final int n) {
        this.drawPanelFrame(graphics, 11, 32, 56, 176, 208);
        this.drawIconBox(graphics, 35, 56, 165, 200);
        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][12], 0, 120, 139, 2);
        for (byte b = 0; b < 2; ++b) {
            if (n == b) {
                GameScreen.uiSprites.drawFrame(graphics, 17, 120, 159 + b * 30);
            }
            else {
                GameScreen.uiSprites.drawFrame(graphics, 18, 120, 159 + b * 30);
            }
            if (n == b) {
                graphics.setColor(16777215);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][b + 9], -1, 120, 160 + b * 30, 2);
            }
            else {
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][b + 9], 0, 120, 160 + b * 30, 2);
            }
        }
    }
    
    /**
     * Same two-option layout as drawQuitPanel on a smaller frame, with the title labelIds[7][8].
     * The buttons are drawn as panel styles 6 (highlighted) and 7 instead of sprite frames.
     */
    private void drawSavePanel(final Graphics graphics, final int n) {
        this.drawPanelFrame(graphics, 15, 58, 118, 124, 96);
        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][8], 0, 120, 139, 2);
        for (byte b = 0; b < 2; ++b) {
            if (n == b) {
                this.drawPanelFrame(graphics, 6, 97, 150 + b * 30, 44, 20);
            }
            else {
                this.drawPanelFrame(graphics, 7, 97, 150 + b * 30, 44, 20);
            }
            if (n == b) {
                graphics.setColor(16777215);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][b + 9], -1, 120, 160 + b * 30, 2);
            }
            else {
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][b + 9], 0, 120, 160 + b * 30, 2);
            }
        }
    }
    
    /**
     * Draws the system menu list, then the panel for the sub-page in state, which handleInput
     * keeps in step. Row positions use 64 + b * 200 / 9 with integer division, so rows land at 64,
     * 86, 108 and so on, up to 241 for row 8.
     */
    public final void paint(final Graphics graphics) {
        final int selected = this.menuSel;
        this.drawBackground(graphics, 5);
        for (byte b = 0; b < GameScreen.menuOrder.length; ++b) {
            if (b == selected) {
                // The highlight color changes whenever bit 1 of frameCount flips, so it blinks as
                // the frame count advances.
                graphics.setColor(((MainCanvas.frameCount & 0x2) == 0x0) ? 16711680 : 7011839);
                // The filled box sits one pixel outside the 84 by 19 button frame, leaving a
                // colored border around the highlighted row.
                graphics.fillRect(77, 64 + b * 200 / GameScreen.menuOrder.length, 86, 21);
                this.drawPanelFrame(graphics, 6, 78, 65 + b * 200 / GameScreen.menuOrder.length, 84, 19);
            }
            else {
                this.drawPanelFrame(graphics, 7, 78, 65 + b * 200 / GameScreen.menuOrder.length, 84, 19);
            }
            if (GameScreen.menuOrder[b] <= 10) {
                if (b == selected) {
                    graphics.setColor(16777215);
                    // Labels come from textTable, indexed by the menuOrder value of the row.
                    TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b]], -1, 120, 75 + b * 200 / GameScreen.menuOrder.length, 2);
                }
                else {
                    graphics.setColor(16381040);
                    TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b]], -1, 120, 75 + b * 200 / GameScreen.menuOrder.length, 2);
                }
            }
            else if (b == selected) {
                graphics.setColor(16777215);
                TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b]], -1, 120, 75 + b * 200 / GameScreen.menuOrder.length, 2);
            }
            else {
                graphics.setColor(16381040);
                TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b]], -1, 120, 75 + b * 200 / GameScreen.menuOrder.length, 2);
            }
        }
        switch (this.state) {
            case 0: {
                // On the list itself, the map-layer sprite is drawn as well.
                this.drawMapLayer(graphics);
                return;
            }
            case 1: {
                this.drawSavePanel(graphics, this.subSel);
                return;
            }
            case 2: {
                this.drawSoundPanel(graphics);
                return;
            }
            case 3: {
                this.drawHelpPanel(graphics, this.subSel);
                return;
            }
            case 4: {
                this.drawQuitPanel(graphics, this.subSel);
                return;
            }
            case 5: {
                // ShopMenu draws its own page over the menu.
                ShopMenu.getInstance().paint(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws one of three panel layouts picked by n, with n2 as the highlighted entry. Layout 0
     * shows two cards from GameData.slotInfo: a card whose first value is 0 shows a label and its
     * number b + 1. Other cards show the number, the value in column 2 and a name from slotNames
     * indexed by column 1. Layouts 1 and 2 show two buttons 30 or 20 pixels apart, and 2 adds a
     * prompt above them.
     */
    public final void drawTabPanel(final Graphics graphics, final int n, final int n2) {
        switch (n) {
            case 0: {
                this.drawPanelFrame(graphics, 11, 32, 56, 176, 208);
                this.drawIconBox(graphics, 35, 56, 165, 200);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][1], 0, 120, 92, 3);
                for (byte b = 0; b < 2; ++b) {
                    // The plain card is drawn first, and the highlighted card is painted over it
                    // with a blinking outline one pixel outside.
                    this.drawPanelFrame(graphics, 7, 45, 110 + b * 65, 150, 60);
                    if (b == n2) {
                        this.drawPanelFrame(graphics, 6, 45, 110 + b * 65, 150, 60);
                        graphics.setColor(((MainCanvas.frameCount & 0x2) == 0x0) ? 16711680 : 7011839);
                        graphics.drawRect(44, 109 + b * 65, 151, 61);
                    }
                    // The text color depends on whether this card is highlighted, and it stays set
                    // for both branches below.
                    graphics.setColor((n2 == b) ? 16705972 : 8164493);
                    if (GameData.slotInfo[b][0] == 0) {
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[8][2], -1, 120, 138 + b * 65, 2);
                        TextRenderer.drawNumber(graphics, b + 1, 140, 138 + b * 65, 1, 6);
                    }
                    else {
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][1], -1, 55, 118 + b * 65, 0);
                        TextRenderer.drawNumber(graphics, b + 1, 80, 120 + b * 65, 1, 0);
                        TextRenderer.drawNumber(graphics, GameData.slotInfo[b][2], 170, 141 + b * 65, 1, 10);
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][0], -1, 173, 135 + b * 65, 0);
                        TextRenderer.drawRubyText(graphics, GameData.slotNames[GameData.slotInfo[b][1]], -1, 100, 140 + b * 65, 2);
                    }
                }
                return;
            }
            case 1: {
                this.drawPanelFrame(graphics, 12, 70, 118, 100, 96);
                for (byte b2 = 0; b2 < 2; ++b2) {
                    if (n2 == b2) {
                        this.drawPanelFrame(graphics, 6, 85, 140 + b2 * 30, 70, 22);
                        graphics.setColor(((MainCanvas.frameCount & 0x2) == 0x0) ? 16711680 : 7011839);
                        graphics.drawRect(84, 139 + b2 * 30, 71, 23);
                    }
                    else {
                        this.drawPanelFrame(graphics, 7, 85, 140 + b2 * 30, 70, 22);
                    }
                    graphics.setColor((n2 == b2) ? 16705972 : 10385735);
                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[8][b2], -1, 120, 152 + b2 * 30, 2);
                }
                return;
            }
            case 2: {
                this.drawPanelFrame(graphics, 12, 70, 118, 100, 96);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[8][3], 0, 120, 139, 2);
                for (byte b3 = 0; b3 < 2; ++b3) {
                    if (n2 == b3) {
                        GameScreen.uiSprites.drawFrame(graphics, 17, 122, 160 + b3 * 20);
                    }
                    else {
                        GameScreen.uiSprites.drawFrame(graphics, 18, 122, 160 + b3 * 20);
                    }
                    if (n2 == b3) {
                        graphics.setColor(16079153);
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][b3 + 9], -1, 120, 160 + b3 * 20, 2);
                    }
                    else {
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][b3 + 9], 0, 120, 160 + b3 * 20, 2);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Private so that getInstance controls creation. It sets the cursors, help text, the four
     * equipment cell positions and the story speed, and marks each slots row with -1 in column 0.
     */
    private GameScreen() {
        this.itemCount = 0;
        this.scrollTop = 0;
        this.helpText = new String[] { "<操作", "说明>", "", "方向键：", "上下左右", "数字键:", "2,4,6,8", "控制方向", "", "中心键:", "数字键5", "攻击/对话", "开宝箱", "", "快捷栏:", "数字键", "1,3,7,9", "使用", "快捷栏", "", "数字0", "任务", "左软键", "确定/菜单", "右软键", "返回/系统" };
        this.pendingRedraw = false;
        this.buttonPos = new int[][] { { 27, 196 }, { 75, 196 }, { 75, 260 }, { 27, 260 } };
        this.confirmed = false;
        this.dirty = false;
        this.textSpeed = 1;
        this.textTotal = 0;
        this.textPos = 0;
        this.slots = new short[5][4];
        // Column 0 of each slots row starts at -1; the other three columns stay 0.
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i][0] = -1;
        }
    }

    /**
     * Creates the instance on first use and loads its resources straight away, so callers get
     * sprites, tables and state 10 ready.
     */
    public static GameScreen getInstance() {
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
            GameScreen.instance.loadResources();
        }
        return GameScreen.instance;
    }
    
    /**
     * Loads shared tables and sprites. Tables are read only while their field is null, so later
     * calls keep them, but the sprite sheets are reloaded on every call. It ends with resetState,
     * which leaves the screen in state 10 so that the next render plays the opening animation.
     */
    public final void loadResources() {
        if (GameScreen.tileData == null) {
            // If readTable throws, the stack trace is printed and tileData stays null, so a later
            // call tries again.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));
            try {
                GameScreen.tileData = MathUtil.readTable(dataInputStream);
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (this.mapRects == null) {
            final DataInputStream dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/u/wmi.hy"));
            try {
                // Both tables come from one stream, rectangles first and blocks second, so the two
                // reads must keep this order.
                this.mapRects = MathUtil.readTable(dataInputStream2);
                this.mapBlocks = MathUtil.readTable(dataInputStream2);
                dataInputStream2.close();
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
        GameScreen.redrawNeeded = true;
        // The sprite sheets and the cursor sprite are assigned on every call, replacing earlier
        // ones.
        GameScreen.uiSprites = ImageLoader.load("/u/ut");
        GameScreen.tileRenderer = AnimatedSprite.load("/u/p");
        this.cursorSprite = ImageLoader.load("/u/re");
        // GameData is created before init runs on its static tables, which the list builders and
        // the drawing code read.
        GameData.getInstance();
        GameData.init();
        if (GameScreen.textTable == null) {
            // The resource is opened through MainCanvas's class. A read error is ignored and
            // leaves textTable null until a later call succeeds.
            final DataInputStream dataInputStream3 = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/sms.hy"));
            try {
                GameScreen.textTable = MathUtil.readTable(dataInputStream3);
                dataInputStream3.close();
            }
            catch (IOException ex5) {}
        }
        // Resetting last puts the fresh screen in state 10 with its cursors at 0.
        this.resetState();
    }
    
    /**
     * Handles one frame of input for the page in state, using consumeKey so that each press is
     * seen once. Pages with a popup open accept only key 12304 until it closes. Moves between
     * pages go through changeState, which clears the cursors; steps inside a page go through
     * setSubState or a direct subState write.
     */
    public final void update() {
        if (MainCanvas.keyState != 0) {
            // Any held key forces the next render to repaint its static layer.
            GameScreen.redrawNeeded = true;
        }
        switch (this.state) {
            case 0: {
                // On the header, an open popup blocks tab changes until key 12304 dismisses it.
                if (GameCanvas.showPopup) {
                    if (MainCanvas.consumeKey(12304)) {
                        GameCanvas.showPopup = false;
                    }
                    return;
                }
                if (MainCanvas.consumeKey(2)) {
                    // Key 2 moves one tab back, wrapping from 0 to 4; key 1 below moves forward
                    // and wraps from 4 to 0. Each move calls prepare for the page the tab opens,
                    // so its list is ready before render draws it.
                    this.cursor = ((--this.cursor < 0) ? 4 : this.cursor);
                    this.prepare(this.cursor + 1);
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    this.cursor = ((++this.cursor > 4) ? 0 : this.cursor);
                    this.prepare(this.cursor + 1);
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    GameCanvas.getInstance().setState(1);
                    return;
                }
                // prepare runs before changeState because changeState(3) reads itemCount and falls
                // back to the header when the skill list is empty. changeState leaves itemCount
                // and selectedData as prepare built them.
                if (MainCanvas.consumeKey(4112)) {
                    this.prepare(this.cursor + 1);
                    this.changeState(this.cursor + 1);
                }
                return;
            }
            case 1: {
                if (MainCanvas.consumeKey(8192)) {
                    // Going back from the status page sets state 10, which replays the opening
                    // animation before the header returns.
                    this.changeState(10);
                }
                return;
            }
            case 2: {
                switch (this.subState) {
                    case 0: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            // The category column has six rows. Rows 0 to 4 are item categories
                            // held at pendingEvents[menuSel + 1], and row 5 is the stock list.
                            // Wrapping from row 0 lands on row 5, which takes its count from
                            // shopStock[0] instead of a recount.
                            this.menuSel = ((--this.menuSel < 0) ? 5 : this.menuSel);
                            if (this.menuSel == 5) {
                                this.setItemCount();
                                return;
                            }
                            this.resetSelection();
                            return;
                        }
                        // Key 1 enters the grid of the highlighted row, or the stock page (state
                        // 8) for row 5.
                        if (MainCanvas.consumeKey(1)) {
                            if (this.menuSel == 5) {
                                this.changeState(8);
                                return;
                            }
                            this.setSubState(1);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.menuSel = ((++this.menuSel > 5) ? 0 : this.menuSel);
                            if (this.menuSel == 5) {
                                this.setItemCount();
                                return;
                            }
                            this.resetSelection();
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            // Leaving resets to category 0 and recounts it before state 10 replays
                            // the animation.
                            this.menuSel = 0;
                            this.resetSelection();
                            this.changeState(10);
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // mode 0 marks the entry point; the grid step below overwrites it once
                            // an item is picked.
                            this.mode = 0;
                            if (this.menuSel == 5) {
                                this.changeState(8);
                                return;
                            }
                            this.setSubState(1);
                            return;
                        }
                        break;
                    }
                    // Grid step: items sit five per row, with subSel as the row and subSel2 as the
                    // column, so an item's position is subSel * 5 + subSel2.
                    case 1: {
                        // Closing a popup here sets pendingRedraw so that render repaints the base
                        // layer the popup covered.
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.pendingRedraw = true;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            // Moving up stops at row 0.
                            if (this.subSel != 0) {
                                --this.subSel;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            // Moving down keeps the column when the next row has an item there;
                            // otherwise, if the next row exists, the column snaps to its last
                            // item. Example: with 12 items at row 1 column 3 (position 8), 13 is
                            // not below 12 but 10 is, so the cursor goes to row 2 column 1,
                            // position 11.
                            if ((this.subSel + 1) * 5 + this.subSel2 < this.itemCount) {
                                ++this.subSel;
                                return;
                            }
                            if ((this.subSel + 1) * 5 < this.itemCount) {
                                ++this.subSel;
                                this.subSel2 = this.itemCount - this.subSel * 5 - 1;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            // Key 2 from column 0 goes back to the category column instead of
                            // wrapping.
                            if (this.subSel2 == 0) {
                                this.setSubState(0);
                                return;
                            }
                            if (this.subSel2 > 0) {
                                --this.subSel2;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            // Key 1 moves right only while a later item exists, and it stops at
                            // column 4.
                            if (this.subSel * 5 + this.subSel2 < this.itemCount - 1) {
                                this.subSel2 = ((++this.subSel2 > 4) ? 4 : this.subSel2);
                            }
                            return;
                        }
                        // Confirm acts only on an existing item. selectedData then holds the same
                        // array as the list entry, so writes made through it in later steps change
                        // the stored record.
                        if (MainCanvas.consumeKey(4112) && this.subSel * 5 + this.subSel2 < this.itemCount) {
                            switch (this.menuSel) {
                                case 4: {
                                    // Row 4 reads pendingEvents[5], and the item's itemStats
                                    // column 4 picks the action set: 0 gives mode 2, 1 gives mode
                                    // 3, and other values leave the step unchanged.
                                    switch (GameData.itemStats[this.menuSel + 1][GameState.pendingEvents[this.menuSel + 1][this.subSel * 5 + this.subSel2][1]][4]) {
                                        case 0: {
                                            this.mode = 2;
                                            this.selectedData = GameState.pendingEvents[this.menuSel + 1][this.subSel * 5 + this.subSel2];
                                            this.setSubState(2);
                                            return;
                                        }
                                        case 1: {
                                            this.mode = 3;
                                            this.selectedData = GameState.pendingEvents[this.menuSel + 1][this.subSel * 5 + this.subSel2];
                                            this.setSubState(2);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    // Rows 0 to 3 use mode 1.
                                    this.mode = 1;
                                    this.selectedData = GameState.pendingEvents[this.menuSel + 1][this.subSel * 5 + this.subSel2];
                                    this.setSubState(2);
                                    break;
                                }
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.setSubState(0);
                            return;
                        }
                        break;
                    }
                    // Action menu step: index walks the action ids of subMenuIds[mode], wrapping
                    // at both ends.
                    case 2: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.pendingRedraw = true;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            this.index = ((--this.index < 0) ? (GameScreen.subMenuIds[this.mode].length - 1) : this.index);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.index = ((++this.index >= GameScreen.subMenuIds[this.mode].length) ? 0 : this.index);
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // The action id, not its position in the row, picks the branch.
                            switch (GameScreen.subMenuIds[this.mode][this.index]) {
                                case 3: {
                                    // Enhancing is allowed while selectedData[3], the enhance
                                    // level, is below 3, so an item reaches level 3 at most.
                                    if (this.selectedData[3] < 3) {
                                        this.setSubState(3);
                                        break;
                                    }
                                    TextTyper.getInstance().start(5, "不可继续强化!".toCharArray());
                                    break;
                                }
                                case 4: {
                                    // Another socket is allowed while the socket count in
                                    // selectedData[4] is below 6.
                                    if (this.selectedData[4] < 6) {
                                        this.setSubState(4);
                                        break;
                                    }
                                    TextTyper.getInstance().start(5, "不可继续打孔!".toCharArray());
                                    break;
                                }
                                case 5: {
                                    boolean hasEmptySocket = false;
                                    // Socket contents follow the count from index 5 onward, and 0
                                    // marks an empty socket.
                                    for (byte b = 0; b < this.selectedData[4]; ++b) {
                                        if (this.selectedData[b + 5] == 0) {
                                            hasEmptySocket = true;
                                            break;
                                        }
                                    }
                                    if (hasEmptySocket) {
                                        // collect the gems that can be inserted into a socket
                                        this.candidateCount = 0;
                                        // Counting first and filling second gives an array of
                                        // exact size. Both passes test the same condition, so the
                                        // fill ends with candidateCount equal to the array length.
                                        // A gem qualifies when its record is not empty (column 0
                                        // is not 0) and its itemStats column 4 is 1.
                                        for (short n = 0; n < GameState.pendingEvents[5].length; ++n) {
                                            if (GameState.pendingEvents[5][n][0] != 0 && GameData.itemStats[GameState.pendingEvents[5][n][0]][GameState.pendingEvents[5][n][1]][4] == 1) {
                                                ++this.candidateCount;
                                            }
                                        }
                                        this.candidates = new short[this.candidateCount];
                                        this.candidateCount = 0;
                                        for (short n2 = 0; n2 < GameState.pendingEvents[5].length; ++n2) {
                                            if (GameState.pendingEvents[5][n2][0] != 0 && GameData.itemStats[GameState.pendingEvents[5][n2][0]][GameState.pendingEvents[5][n2][1]][4] == 1) {
                                                this.candidates[this.candidateCount] = n2;
                                                ++this.candidateCount;
                                            }
                                        }
                                        // The picker opens only when at least one gem qualifies;
                                        // otherwise a message is typed and the step stays.
                                        if (this.candidateCount > 0) {
                                            this.setSubState(5);
                                            break;
                                        }
                                        TextTyper.getInstance().start(5, "无可用宝石!".toCharArray());
                                        break;
                                    }
                                    TextTyper.getInstance().start(5, "无空闲凹槽!".toCharArray());
                                    break;
                                }
                                case 6: {
                                    // Equipping needs the item's itemStats column 1, used as a
                                    // level requirement, to be at most GameState.level.
                                    if (GameData.itemStats[this.selectedData[0]][this.selectedData[1]][1] <= GameState.level) {
                                        GameState.getInstance().equip(this.selectedData);
                                        // The list is recounted after equipping because the held
                                        // items changed.
                                        this.resetSelection();
                                        TextTyper.getInstance().start(5, "装备成功！".toCharArray());
                                    }
                                    else {
                                        TextTyper.getInstance().start(5, "等级不足！".toCharArray());
                                    }
                                    // Whatever the result, the step returns to the category column
                                    // for mode 0, or to the grid otherwise.
                                    this.setSubState((this.mode == 0) ? 0 : 1);
                                    break;
                                }
                                case 7: {
                                    // Using the item needs hp below getStatBonus(5), the value the
                                    // status page draws as the hp maximum.
                                    if (GameState.player.hp < GameState.player.getStatBonus((byte)5)) {
                                        GameState.getInstance().useItem(this.selectedData[0], this.selectedData[1]);
                                        this.resetSelection();
                                        TextTyper.getInstance().start(5, "使用成功！".toCharArray());
                                    }
                                    else {
                                        TextTyper.getInstance().start(5, "生命值已满！".toCharArray());
                                    }
                                    this.setSubState((this.mode == 0) ? 0 : 1);
                                    break;
                                }
                                default: {
                                    this.pendingRedraw = true;
                                    // Actions without their own branch, 8 and 9 here, become the
                                    // next step; pendingRedraw makes render repaint the base layer
                                    // under it.
                                    this.setSubState(GameScreen.subMenuIds[this.mode][this.index]);
                                    break;
                                }
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.setSubState((this.mode == 0) ? 0 : 1);
                            return;
                        }
                        break;
                    }
                    // Enhance confirmation step.
                    case 3: {
                        if (GameCanvas.showPopup) {
                            // A popup can still be open here only after the shortfall message,
                            // since success leaves the step. Closing it opens ShopMenu and moves
                            // to step 13; when ShopMenu closes, the 13 to 15 branch subtracts 10
                            // and comes back to step 3.
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                ShopMenu.getInstance().openMenu(ShopMenu.initialCodes, 2, (byte)0);
                                GameCanvas.showEffects = true;
                                this.setSubState(13);
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // The cost is checked for level + 1, the level is raised, and the
                            // charge uses the new level, which is the same argument. Example:
                            // level 1 checks getEnhanceCost(c, id, 2), becomes 2, and charges
                            // getEnhanceCost(c, id, 2).
                            if (GameState.gold >= GameData.getEnhanceCost(this.selectedData[0], this.selectedData[1], this.selectedData[3] + 1)) {
                                this.selectedData[3]++;
                                GameState.getInstance();
                                GameState.addGold(-GameData.getEnhanceCost(this.selectedData[0], this.selectedData[1], this.selectedData[3]));
                                TextTyper.getInstance().start(5, "强化成功!".toCharArray());
                                this.setSubState((this.mode == 0) ? 0 : 1);
                                return;
                            }
                            TextTyper.getInstance().start(5, "金钱不足!".toCharArray());
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.setSubState(2);
                            this.pendingRedraw = true;
                            return;
                        }
                        break;
                    }
                    case 4: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                ShopMenu.getInstance().openMenu(ShopMenu.initialCodes, 2, (byte)0);
                                GameCanvas.showEffects = true;
                                this.setSubState(14);
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // Same check-then-charge order as enhancing, using getSocketCost with
                            // the socket count plus 1.
                            if (GameState.gold >= GameData.getSocketCost(this.selectedData[0], this.selectedData[1], this.selectedData[4] + 1)) {
                                this.selectedData[4]++;
                                // one more socket needs one more slot in the item record
                                final short[] array = new short[this.selectedData.length + 1];
                                System.arraycopy(this.selectedData, 0, array, 0, this.selectedData.length);
                                // The grown array replaces the stored one, because a Java array
                                // keeps its length. Mode 0 writes the category's equipment slot,
                                // other modes write the list entry at the grid position, and
                                // selectedData follows the new array.
                                switch (this.mode) {
                                    case 0: {
                                        GameState.equipment[this.menuSel + 1] = array;
                                        this.selectedData = array;
                                        break;
                                    }
                                    default: {
                                        GameState.pendingEvents[this.menuSel + 1][this.subSel * 5 + this.subSel2] = array;
                                        this.selectedData = array;
                                        break;
                                    }
                                }
                                GameState.getInstance();
                                GameState.addGold(-GameData.getSocketCost(this.selectedData[0], this.selectedData[1], this.selectedData[4]));
                                TextTyper.getInstance().start(5, "打孔成功!".toCharArray());
                                this.setSubState((this.mode == 0) ? 0 : 1);
                                return;
                            }
                            TextTyper.getInstance().start(5, "金钱不足!".toCharArray());
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.setSubState(2);
                            this.pendingRedraw = true;
                            return;
                        }
                        break;
                    }
                    // Gem picker step: four gems per row, with page as the row and column as the
                    // column. It uses the same snapping rules as the item grid, with a width of 4.
                    case 5: {
                        if (MainCanvas.consumeKey(8)) {
                            this.page = ((--this.page < 0) ? 0 : this.page);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            // Example with 10 gems: at page 1 column 3 (position 7), 11 is not
                            // below 10 but 8 is, so the cursor goes to page 2 column 1, position
                            // 9.
                            if ((this.page + 1 << 2) + this.column < this.candidateCount) {
                                ++this.page;
                                return;
                            }
                            if (this.page + 1 << 2 < this.candidateCount) {
                                ++this.page;
                                this.column = this.candidateCount - (this.page << 2) - 1;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            if (this.column > 0) {
                                --this.column;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            if ((this.page << 2) + this.column < this.candidateCount - 1) {
                                this.column = ((++this.column > 3) ? 3 : this.column);
                            }
                            return;
                        }
                        // The gem id goes into the first empty socket; the scan starts at index 5,
                        // after the fixed fields. Then one gem of that id is taken from category
                        // 5, and the candidate list is dropped so the next visit rebuilds it.
                        if (MainCanvas.consumeKey(4112) && (this.page << 2) + this.column < this.candidateCount) {
                            for (byte b3 = 5; b3 < this.selectedData.length; ++b3) {
                                if (this.selectedData[b3] == 0) {
                                    this.selectedData[b3] = GameState.pendingEvents[5][this.candidates[(this.page << 2) + this.column]][1];
                                    break;
                                }
                            }
                            GameState.getInstance().consume(5, GameState.pendingEvents[5][this.candidates[(this.page << 2) + this.column]][1], 1);
                            TextTyper.getInstance().start(5, "镶嵌成功!".toCharArray());
                            this.candidateCount = 0;
                            this.candidates = null;
                            this.setSubState((this.mode == 0) ? 0 : 1);
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.setSubState(2);
                            this.pendingRedraw = true;
                            return;
                        }
                        break;
                    }
                    // Action bar step: page picks one of four slots, clamped at 0 and 3.
                    case 8: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.setSubState((this.mode == 0) ? 0 : 1);
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            this.page = ((--this.page < 0) ? 0 : this.page);
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            this.page = ((++this.page > 3) ? 3 : this.page);
                            return;
                        }
                        // Confirm stores the item's category and id in the slot and keeps the step
                        // open for further slots.
                        if (MainCanvas.consumeKey(4112)) {
                            GameState.getInstance();
                            GameState.setActionSlot(this.page, this.selectedData[0], this.selectedData[1]);
                            TextTyper.getInstance().start(5, "设置成功！".toCharArray());
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.pendingRedraw = true;
                            this.setSubState(2);
                            return;
                        }
                        break;
                    }
                    // Sale step: page is the quantity, from 1 to the held count in
                    // selectedData[2], wrapping at both ends.
                    case 9: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.resetSelection();
                                this.setSubState((this.mode == 0) ? 0 : 1);
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            // Going below 1 wraps to the held count; with a single item it stays
                            // at 1.
                            this.page = ((--this.page <= 0) ? this.selectedData[2] : this.page);
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            this.page = ((++this.page > this.selectedData[2]) ? 1 : this.page);
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            GameState.getInstance();
                            // The sale pays the price stat times 5 per unit; for example, price
                            // stat 6 and quantity 3 give 90 gold. The step stays open until a
                            // popup is closed with key 12304 in the branch above, which recounts
                            // the list and leaves.
                            GameState.addGold(GameData.itemStats[this.selectedData[0]][this.selectedData[1]][2] * this.page * 5);
                            GameState.getInstance().consume(this.selectedData[0], this.selectedData[1], this.page);
                            TextTyper.getInstance().start(5, "出售成功！".toCharArray());
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.pendingRedraw = true;
                            this.setSubState(2);
                            return;
                        }
                        break;
                    }
                    // Steps 13 to 15 hand input to ShopMenu. When it reports closing, effects are
                    // switched off, and subtracting 10 returns to step 3, 4 or 5.
                    case 13:
                    case 14:
                    case 15: {
                        if (!ShopMenu.getInstance().handleInput()) {
                            GameCanvas.showEffects = false;
                            GameCanvas.requestRedraw();
                            this.setSubState(this.subState - 10);
                            this.pendingRedraw = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // Skill page: step 0 is the list with two buttons per row, step 1 assigns the skill to
            // an action slot, step 2 is the upgrade dialog, and step 3 hands input to ShopMenu.
            case 3: {
                switch (this.subState) {
                    case 0: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            // Rows clamp at both ends instead of wrapping.
                            this.menuSel = ((--this.menuSel <= 0) ? 0 : this.menuSel);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.menuSel = ((++this.menuSel >= this.itemCount) ? (this.itemCount - 1) : this.menuSel);
                            return;
                        }
                        // Keys 2 and 1 pick the first or the second button of the row.
                        if (MainCanvas.consumeKey(2)) {
                            this.subSel = 0;
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            this.subSel = 1;
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // A skill acts only when its skillInfo column 1 is at most
                            // GameState.level; otherwise a message is typed. Negative column 1
                            // values, which prepare treats as unlocked by a flag bit, also pass
                            // this test while the level is zero or more.
                            if (GameData.skillInfo[this.selectedData[this.menuSel]][1] <= GameState.level) {
                                switch (this.subSel) {
                                    case 0: {
                                        // Button 0 assigns the skill; skills whose skillInfo
                                        // column 0 is -1 are refused with a message.
                                        if (GameData.skillInfo[this.selectedData[this.menuSel]][0] == -1) {
                                            TextTyper.getInstance().start(5, "被动技无需设置".toCharArray());
                                            return;
                                        }
                                        this.subState = 1;
                                        return;
                                    }
                                    case 1: {
                                        // Button 1 upgrades the skill; heroLevels, indexed by
                                        // skill id, caps it at level 5.
                                        if (GameState.heroLevels[this.selectedData[this.menuSel]] >= 5) {
                                            TextTyper.getInstance().start(5, "该技能已满级".toCharArray());
                                            return;
                                        }
                                        // These write subState directly rather than through
                                        // setSubState, so setSubState's resets and its loadStats
                                        // call do not run on the skill page.
                                        this.subState = 2;
                                        this.mode = 0;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            TextTyper.getInstance().start(5, "未习得该技能".toCharArray());
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.changeState(10);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.subState = 0;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            this.subSel2 = ((--this.subSel2 < 0) ? 0 : this.subSel2);
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            this.subSel2 = ((++this.subSel2 > 3) ? 3 : this.subSel2);
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            GameState.getInstance();
                            // Category 8 marks a skill in the action bar; drawCell draws the same
                            // code as a skill icon.
                            GameState.setActionSlot(this.subSel2, 8, this.selectedData[this.menuSel]);
                            TextTyper.getInstance().start(5, "设置成功！".toCharArray());
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.subState = 0;
                            return;
                        }
                        break;
                    }
                    // Upgrade dialog: mode 0 is yes and 1 is no.
                    case 2: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.subState = 0;
                                // index holds the outcome set by the confirm below. After a
                                // shortfall (1), closing the popup opens ShopMenu as step 3; after
                                // a paid upgrade (2), it raises the skill level.
                                switch (this.index) {
                                    case 1: {
                                        ShopMenu.getInstance().openMenu(ShopMenu.initialCodes, 2, (byte)0);
                                        this.subState = 3;
                                        GameCanvas.showEffects = true;
                                        return;
                                    }
                                    case 2: {
                                        // The level rises here, after the popup, although the gold
                                        // was taken at confirm; skills whose column 0 is -1 also
                                        // reload the player's stats.
                                        GameState.heroLevels[this.selectedData[this.menuSel]]++;
                                        if (GameData.skillInfo[this.selectedData[this.menuSel]][0] == -1) {
                                            GameState.player.loadStats();
                                        }
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            this.mode = 0;
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.mode = 1;
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            switch (this.mode) {
                                case 0: {
                                    // The cost is the current level times skillInfo column 7; for
                                    // example, level 2 and a column 7 value of 150 cost 300.
                                    if (GameState.gold < GameState.heroLevels[this.selectedData[this.menuSel]] * GameData.skillInfo[this.selectedData[this.menuSel]][7]) {
                                        TextTyper.getInstance().start(5, "金钱不足！".toCharArray());
                                        this.index = 1;
                                        return;
                                    }
                                    GameState.getInstance();
                                    GameState.addGold(-GameState.heroLevels[this.selectedData[this.menuSel]] * GameData.skillInfo[this.selectedData[this.menuSel]][7]);
                                    TextTyper.getInstance().start(5, "技能升级成功".toCharArray());
                                    this.index = 2;
                                    return;
                                }
                                case 1: {
                                    this.subState = 0;
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.subState = 0;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        if (!ShopMenu.getInstance().handleInput()) {
                            GameCanvas.showEffects = false;
                            GameCanvas.requestRedraw();
                            this.subState = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // Quest page. While no popup shows, keys move the row within the list and key 8192
            // returns through state 10. With a popup, TextTyper advances, and a redraw is
            // requested once the popup closes.
            case 4: {
                if (!GameCanvas.showPopup) {
                    if (MainCanvas.consumeKey(8)) {
                        this.menuSel = ((--this.menuSel < 0) ? 0 : this.menuSel);
                        return;
                    }
                    if (MainCanvas.consumeKey(4) && this.itemCount > 0) {
                        // Moving down clamps to the last quest; the itemCount check keeps an empty
                        // list at row 0.
                        this.menuSel = ((++this.menuSel > this.itemCount - 1) ? ((this.itemCount - 1 < 0) ? 0 : ((byte)(this.itemCount - 1))) : this.menuSel);
                        return;
                    }
                    if (MainCanvas.consumeKey(8192)) {
                        this.changeState(10);
                        return;
                    }
                }
                else {
                    TextTyper.getInstance().advance();
                    if (!GameCanvas.showPopup) {
                        GameCanvas.requestRedraw();
                    }
                }
                return;
            }
            // System menu driven through action; it mirrors handleInput, with selectAction in
            // place of selectMenuAction.
            case 5: {
                switch (this.action) {
                    case 0: {
                        if (MainCanvas.consumeKey(8)) {
                            this.menuSel = ((--this.menuSel < 0) ? (GameScreen.menuOrder.length - 1) : this.menuSel);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.menuSel = ((++this.menuSel >= GameScreen.menuOrder.length) ? 0 : this.menuSel);
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            this.selectAction(GameScreen.menuOrder[this.menuSel]);
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            GameCanvas.getInstance().setState(1);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                this.selectAction(0);
                                GameCanvas.requestRedraw();
                                return;
                            }
                            break;
                        }
                        if (MainCanvas.consumeKey(8)) {
                            this.subSel = 0;
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.subSel = 1;
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            switch (this.subSel) {
                                case 0: {
                                    if (GameData.getInstance().saveGame((GameData.saveSlot == 0) ? "s21" : "s22")) {
                                        TextTyper.getInstance().start(5, "存档成功!".toCharArray());
                                        return;
                                    }
                                    TextTyper.getInstance().start(5, "存档失败!".toCharArray());
                                    return;
                                }
                                case 1: {
                                    this.selectAction(0);
                                    GameCanvas.requestRedraw();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.selectAction(0);
                            GameCanvas.requestRedraw();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        adjustSound();
                        if (MainCanvas.consumeKey(8192)) {
                            this.selectAction(0);
                            GameCanvas.requestRedraw();
                            return;
                        }
                        break;
                    }
                    case 3: {
                        if (MainCanvas.consumeKey(8)) {
                            this.subSel = ((--this.subSel < 0) ? 0 : this.subSel);
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.subSel = ((++this.subSel >= this.helpText.length - 5) ? (this.helpText.length - 5) : this.subSel);
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.selectAction(0);
                            GameCanvas.requestRedraw();
                            return;
                        }
                        break;
                    }
                    case 4: {
                        if (MainCanvas.consumeKey(8)) {
                            this.subSel = 0;
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            this.subSel = 1;
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            switch (this.subSel) {
                                case 0: {
                                    MainCanvas.getInstance().setNextScene(QuestLog.getInstance());
                                    return;
                                }
                                case 1: {
                                    this.selectAction(0);
                                    GameCanvas.requestRedraw();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.selectAction(0);
                            GameCanvas.requestRedraw();
                        }
                        break;
                    }
                    case 5: {
                        if (!ShopMenu.getInstance().handleInput()) {
                            this.selectAction(0);
                            GameCanvas.requestRedraw();
                            return;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Stock page: shopStock[0] laid out five per row, with menuSel as the row and subSel
            // as the column.
            case 8: {
                switch (this.subState) {
                    case 0: {
                        if (MainCanvas.consumeKey(8)) {
                            if (this.menuSel != 0) {
                                --this.menuSel;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(4)) {
                            // Moving down needs an item in the same column of the next row; unlike
                            // the item grid, the cursor does not snap to the last item.
                            if ((this.menuSel + 1) * 5 + this.subSel < this.itemCount) {
                                ++this.menuSel;
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            if (this.subSel == 0 && this.menuSel == 0) {
                                // Key 2 from the first cell returns to the item page on row 5.
                                // changeState zeroes menuSel, so row 5 and its count are set after
                                // it.
                                this.resetSelection();
                                this.changeState(2);
                                this.menuSel = 5;
                                this.setItemCount();
                                return;
                            }
                            // Otherwise the column wraps: from 0 it goes to 4 when position
                            // menuSel * 5 + 4 is below itemCount - 1, else it stays at 0. Example:
                            // with 7 items, row 0 gives 4 < 6, so column 4; row 1 gives 9 < 6,
                            // which is false, so column 0.
                            this.subSel = ((--this.subSel < 0) ? ((this.menuSel * 5 + 4 < this.itemCount - 1) ? 4 : 0) : this.subSel);
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            if (this.menuSel * 5 + this.subSel < this.itemCount - 1) {
                                // Key 1 wraps from 4 to 0, and it moves only while a later item
                                // exists.
                                this.subSel = ((++this.subSel > 4) ? 0 : this.subSel);
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(4112) && this.menuSel * 5 + this.subSel < this.itemCount) {
                            this.subState = 1;
                            this.subSel2 = 1;
                            // Opening the purchase dialog sets the quantity to 1 and mode to the
                            // price of one unit, the item's itemStats column 2 times 20.
                            this.mode = GameData.itemStats[GameData.shopStock[0][this.menuSel * 5 + this.subSel][0]][GameData.shopStock[0][this.menuSel * 5 + this.subSel][1]][2] * 20;
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.resetSelection();
                            this.changeState(2);
                            this.menuSel = 5;
                            this.setItemCount();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.showPopup) {
                            if (MainCanvas.consumeKey(12304)) {
                                GameCanvas.showPopup = false;
                                // The index set by the confirm below decides the follow-up: 1,
                                // after a shortfall, opens ShopMenu as step 2, and 2 returns to
                                // the grid.
                                switch (this.index) {
                                    case 1: {
                                        this.subState = 0;
                                        ShopMenu.getInstance().openMenu(ShopMenu.initialCodes, 2, (byte)0);
                                        GameCanvas.showEffects = true;
                                        this.subState = 2;
                                        break;
                                    }
                                    case 2: {
                                        this.subState = 0;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        if (MainCanvas.consumeKey(2)) {
                            // The quantity wraps between 1 and 100, and the total is recomputed as
                            // quantity times price stat times 20. Example: price stat 3 and
                            // quantity 4 give 240.
                            this.subSel2 = ((--this.subSel2 <= 0) ? 100 : this.subSel2);
                            this.mode = this.subSel2 * GameData.itemStats[GameData.shopStock[0][this.menuSel * 5 + this.subSel][0]][GameData.shopStock[0][this.menuSel * 5 + this.subSel][1]][2] * 20;
                            return;
                        }
                        if (MainCanvas.consumeKey(1)) {
                            this.subSel2 = ((++this.subSel2 > 100) ? 1 : this.subSel2);
                            this.mode = this.subSel2 * GameData.itemStats[GameData.shopStock[0][this.menuSel * 5 + this.subSel][0]][GameData.shopStock[0][this.menuSel * 5 + this.subSel][1]][2] * 20;
                            return;
                        }
                        if (MainCanvas.consumeKey(4112)) {
                            // A shortfall leaves gold untouched. A purchase takes the total first,
                            // then adds an item record that createItem builds for the chosen
                            // quantity.
                            if (GameState.gold < this.mode) {
                                TextTyper.getInstance().start(5, "金钱不足！".toCharArray());
                                this.index = 1;
                                return;
                            }
                            TextTyper.getInstance().start(5, "购买成功！".toCharArray());
                            GameState.getInstance();
                            GameState.addGold(-this.mode);
                            GameState.getInstance().addItem(GameData.createItem(GameData.shopStock[0][this.menuSel * 5 + this.subSel][0], GameData.shopStock[0][this.menuSel * 5 + this.subSel][1], this.subSel2));
                            this.index = 2;
                            return;
                        }
                        if (MainCanvas.consumeKey(8192)) {
                            this.subState = 0;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (!ShopMenu.getInstance().handleInput()) {
                            GameCanvas.showEffects = false;
                            GameCanvas.requestRedraw();
                            this.subState = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Counts the category at pendingEvents[menuSel + 1] up to its last entry with a nonzero count
     * (column 2), scanning from the end, then resets the scroll and the grid cursor. Empty entries
     * before that last one are still counted. Example: counts 3, 0, 5, 0, 0 give itemCount 3, and
     * a category with no counts gives 0.
     */
    private void resetSelection() {
        this.itemCount = 0;
        for (int i = GameState.pendingEvents[this.menuSel + 1].length - 1; i >= 0; --i) {
            if (GameState.pendingEvents[this.menuSel + 1][i][2] != 0) {
                this.itemCount = i + 1;
                break;
            }
        }
        this.scrollTop = 0;
        this.subSel = 0;
        this.subSel2 = 0;
    }
    
    /**
     * Enters an item-page step and runs its setup. Step 1 moves the cursor back to the first item
     * when it is past the end, and falls back to step 0 when the list is empty. Step 2 resets the
     * action index, steps 5 and 8 reset page and column, and step 9 starts the sale at quantity 1.
     * The loop repeats only for that fallback. Player stats are reloaded on every call, so
     * equipment and socket changes show up at once.
     */
    private void setSubState(int subState) {
        while (true) {
            this.subState = subState;
            switch (subState) {
                case 1: {
                    if (this.subSel * 5 + this.subSel2 >= this.itemCount) {
                        this.subSel = 0;
                        this.subSel2 = 0;
                    }
                    if (this.itemCount <= 0) {
                        subState = 0;
                        continue;
                    }
                    break;
                }
                case 2: {
                    this.index = 0;
                    break;
                }
                case 5:
                case 8: {
                    this.page = 0;
                    this.column = 0;
                    break;
                }
                case 9: {
                    this.page = 1;
                    break;
                }
                default: {
                    break;
                }
            }
            GameState.player.loadStats();
            return;
        }
    }
    
    /**
     * Draws frame 0 of the level sprite at n2, n3 when one is set.
     */
    public static void drawItemIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        if (GameScreen.level != null) {
            GameScreen.level.drawAt(graphics, n2, n3, 0);
        }
    }
    
    /**
     * Builds the quest list in selectedData from GameData.flags, starting at index 1. Flags from 1
     * to 98 come first, then flags of -1, each group from the highest index down. Example: flags
     * 5, -1, 99, 2 at indexes 1 to 4 give 4, 1, 2, and index 3 is left out. Both passes use the
     * same tests as the count, so the array fills exactly.
     */
    private void buildQuestList() {
        this.itemCount = 0;
        for (byte b = 1; b < GameData.questNames.length; ++b) {
            if ((GameData.flags[b] > 0 && GameData.flags[b] < 99) || GameData.flags[b] == -1) {
                ++this.itemCount;
            }
        }
        this.selectedData = new short[this.itemCount];
        int index = 0;
        for (byte b2 = (byte)(GameData.questNames.length - 1); b2 > 0; --b2) {
            if (GameData.flags[b2] > 0 && GameData.flags[b2] < 99) {
                this.selectedData[index] = b2;
                ++index;
            }
        }
        for (byte b3 = (byte)(GameData.questNames.length - 1); b3 > 0; --b3) {
            if (GameData.flags[b3] == -1) {
                this.selectedData[index] = b3;
                ++index;
            }
        }
    }
    
    /**
     * The stock page and row 5 of the category column both size their grid from shopStock[0].
     */
    private void setItemCount() {
        this.itemCount = GameData.shopStock[0].length;
    }
    
    /**
     * Builds the list a header tab needs before its page is drawn. Tab 2 counts the highlighted
     * item category, 3 gathers usable skill ids, 4 gathers quests and 8 sizes the stock grid;
     * other tabs build nothing. A redraw is requested in each case.
     */
    public final void prepare(final int n) {
        switch (n) {
            case 2: {
                this.resetSelection();
                break;
            }
            case 3: {
                this.itemCount = 0;
                for (short b = 0; b < GameData.skillInfo.length; ++b) {
                    // A negative column 1 means the skill is unlocked by a bit in
                    // GameState.learnedSkills: -3 tests bit 1 << 3, which is 8. A value of zero or
                    // more is a level requirement checked against GameState.level.
                    if (GameData.skillInfo[b][1] < 0) {
                        if ((GameState.learnedSkills & 1 << -GameData.skillInfo[b][1]) != 0x0) {
                            ++this.itemCount;
                        }
                    }
                    else if (GameData.skillInfo[b][1] <= GameState.level) {
                        ++this.itemCount;
                    }
                }
                // The second pass repeats the same tests to fill the exact-size array.
                this.selectedData = new short[this.itemCount];
                this.itemCount = 0;
                for (short b2 = 0; b2 < GameData.skillInfo.length; ++b2) {
                    if (GameData.skillInfo[b2][1] < 0) {
                        if ((GameState.learnedSkills & 1 << -GameData.skillInfo[b2][1]) != 0x0) {
                            this.selectedData[this.itemCount] = b2;
                            ++this.itemCount;
                        }
                    }
                    else if (GameData.skillInfo[b2][1] <= GameState.level) {
                        this.selectedData[this.itemCount] = b2;
                        ++this.itemCount;
                    }
                }
                // offsetX and offsetY are cleared here as scratch values for the new page.
                this.offsetX = 0;
                this.offsetY = 0;
                break;
            }
            case 4: {
                this.buildQuestList();
                break;
            }
            case 8: {
                this.setItemCount();
                break;
            }
            default: {
                break;
            }
        }
        GameCanvas.requestRedraw();
    }
    
    /**
     * Changes SoundManager.volume within 0 to 8 and applies it to the player. Key 1 is tested
     * first; when it is consumed at volume 8, nothing changes and key 2 is not tested in that
     * call.
     */
    public static void adjustSound() {
        if (MainCanvas.consumeKey(1)) {
            if (SoundManager.volume < 8) {
                SoundManager.volume++;
                SoundManager.applyVolume(SoundManager.player);
                return;
            }
        }
        else if (MainCanvas.consumeKey(2) && SoundManager.volume > 0) {
            SoundManager.volume--;
            SoundManager.applyVolume(SoundManager.player);
        }
    }
    
    /**
     * Puts the screen back to state 10 with the cursors and the step at 0, but leaves itemCount,
     * selectedData and the tables as they are.
     */
    private void resetState() {
        this.state = 10;
        this.subState = 0;
        this.cursor = 0;
        this.menuSel = 0;
        this.subSel = 0;
        this.subSel2 = 0;
        this.mode = 0;
        this.index = 0;
    }
    
    /**
     * Switches page, narrowing the value to a byte, zeroing the menu cursors and the step, and
     * asking for a full repaint. State 3 with an empty skill list falls back to state 0 through
     * the loop; otherwise it starts with the second button selected. State 5 opens ShopMenu on
     * tierLevels in mode 0.
     */
    public final void changeState(int newState) {
        while (true) {
            this.state = (byte)newState;
            this.subState = 0;
            this.menuSel = 0;
            this.subSel = 0;
            this.subSel2 = 0;
            this.mode = 0;
            this.index = 0;
            switch (newState) {
                case 0: {
                    GameCanvas.requestRedraw();
                    break;
                }
                case 3: {
                    if (this.itemCount == 0) {
                        newState = 0;
                        continue;
                    }
                    this.subSel = 1;
                    break;
                }
                case 5: {
                    ShopMenu.getInstance().openMenu(ShopMenu.tierLevels, 0, (byte)0);
                    break;
                }
                default: {
                    break;
                }
            }
            GameScreen.redrawNeeded = true;
            return;
        }
    }
    
    /**
     * Draws the page for state. The static layer is painted only while redrawNeeded is set, and
     * the flag is then cleared. The opening animation, status bars, system menu and blinking skill
     * buttons after it are drawn on each call while their state is active.
     */
    public final void render(final Graphics graphics) {
        if (GameScreen.redrawNeeded) {
            switch (this.state) {
                case 0: {
                    // The header is a sprite frame picked by tab: cursor + 1.
                    GameScreen.uiSprites.drawFrame(graphics, this.cursor + 1, 120, 0);
                    break;
                }
                case 1: {
                    // markDirty makes the drawIconBox call further down skip region 9.
                    this.markDirty();
                    this.drawBackground(graphics, 1);
                    GameScreen.uiSprites.drawRegion(graphics, 34, 106, 10, 0);
                    for (byte b = 0; b < 2; ++b) {
                        graphics.setColor(65280);
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][b + 1], 0, 93, 75 + b * 23, 0);
                        drawCategoryIcon(graphics, b, 120, 75 + b * 23);
                    }
                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][3], 0, 33, 136, 0);
                    drawCategoryIcon(graphics, 2, 60, 136);
                    graphics.setColor(65280);
                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][4], 0, 93, 51, 0);
                    TextRenderer.drawNumber(graphics, GameState.level, 145, 57, 1, 6);
                    graphics.setColor(65280);
                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][0], 0, 178, 51, 0);
                    // Eight stat lines in two columns: even b2 at x 35 and odd b2 at x 135, with
                    // rows 28 pixels apart. Labels come from labelIds[2] by stat id and values
                    // from getStatBonus.
                    for (byte b2 = 0; b2 < 8; ++b2) {
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[2][GameScreen.iconOrder[b2]], 0, 35 + (b2 & 0x1) * 100, 171 + b2 / 2 * 28, 0);
                        TextRenderer.drawNumber(graphics, GameState.player.getStatBonus(GameScreen.iconOrder[b2]), 67 + (b2 & 0x1) * 100, 177 + b2 / 2 * 28, 1, 6);
                    }
                    this.drawIconBox(graphics, 15, 284, 200, 20);
                    drawFooter(graphics);
                    break;
                }
                case 2: {
                    // the inventory page is only redrawn for list states or when a popup closed
                    baseLayer: {
                        switch (this.subState) {
                            case 0:
                            case 1: {
                                break;
                            }
                            default: {
                                if (this.pendingRedraw) {
                                    this.pendingRedraw = false;
                                    break;
                                }
                                break baseLayer;
                            }
                        }
                        // Base layer: the background, the equipment cells with the highlighted
                        // category framed, and the six category labels.
                        this.drawBackground(graphics, 2);
                        GameScreen.uiSprites.drawRegion(graphics, 22, 19, 191, 0);
                        for (byte b3 = 0; b3 < 4; ++b3) {
                            GameScreen.uiSprites.drawFrame(graphics, 21, this.buttonPos[b3][0], this.buttonPos[b3][1]);
                            drawCell(graphics, GameState.equipment[b3 + 1][0], GameState.equipment[b3 + 1][1], this.buttonPos[b3][0], this.buttonPos[b3][1]);
                            if (this.menuSel == b3) {
                                GameScreen.uiSprites.drawFrame(graphics, 24, this.buttonPos[b3][0], this.buttonPos[b3][1]);
                            }
                        }
                        for (byte b4 = 0; b4 < 6; ++b4) {
                            if (this.state == 2 && this.menuSel == b4) {
                                GameScreen.uiSprites.drawFrame(graphics, 14, 45, 50 + b4 * 20);
                            }
                            if (this.menuSel == b4 && this.state == 2) {
                                graphics.setColor(16777215);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[4][b4], -1, 17, 54 + b4 * 20, 0);
                            }
                            else {
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[4][b4], 0, 17, 54 + b4 * 20, 0);
                            }
                        }
                        // The first visible row follows the cursor with one row above it, clamped
                        // to 0 through rows - 4, where rows = (itemCount + 4) / 5. Example: 27
                        // items give 6 rows and a limit of 2, so cursor row 5 shows rows 2 to 5.
                        this.scrollTop = this.subSel - 1;
                        this.scrollTop = ((this.scrollTop <= 0) ? 0 : ((this.scrollTop > (this.itemCount + 4) / 5 - 4 && (this.itemCount + 4) / 5 - 4 >= 0) ? ((this.itemCount + 4) / 5 - 4) : this.scrollTop));
                        this.drawScrollBar(graphics, 105, this.subSel, (this.itemCount + 4) / 5, 206, 60, 26);
                        // Row 5 draws the whole stock list, unscrolled, in the same five-column
                        // layout.
                        if (this.menuSel == 5) {
                            for (byte b5 = 0; b5 < this.itemCount; ++b5) {
                                drawCell(graphics, GameData.shopStock[0][b5][0], GameData.shopStock[0][b5][1], 65 + b5 % 5 * 30, 64 + b5 / 5 * 30);
                            }
                        }
                        else {
                            for (byte b6 = 0; b6 < 4; ++b6) {
                                for (byte b7 = 0; b7 < 5; ++b7) {
                                    // The highlight frame shows only in the grid step.
                                    if (this.subState == 1 && this.subSel == this.scrollTop + b6 && this.subSel2 == b7) {
                                        GameScreen.uiSprites.drawFrame(graphics, 24, 65 + b7 * 30, 64 + b6 * 30);
                                    }
                                    if ((this.scrollTop + b6) * 5 + b7 < this.itemCount) {
                                        this.drawEntry(graphics, GameState.pendingEvents[this.menuSel + 1][(this.scrollTop + b6) * 5 + b7][0], GameState.pendingEvents[this.menuSel + 1][(this.scrollTop + b6) * 5 + b7][1], GameState.pendingEvents[this.menuSel + 1][(this.scrollTop + b6) * 5 + b7][2], 65 + b7 * 30, 64 + b6 * 30);
                                    }
                                }
                            }
                        }
                        // Detail pane: step 0 shows the category's equipped item, step 1 the
                        // highlighted list entry, and later steps the selected record.
                        if (this.state == 2 && this.menuSel < 5) {
                            short[] array = null;
                            switch (this.subState) {
                                case 0: {
                                    if (this.menuSel != 4) {
                                        array = GameState.equipment[this.menuSel + 1];
                                    }
                                    break;
                                }
                                case 1: {
                                    array = GameState.pendingEvents[this.menuSel + 1][this.subSel * 5 + this.subSel2];
                                    break;
                                }
                                default: {
                                    array = this.selectedData;
                                    break;
                                }
                            }
                            // Category 4 shows no detail on step 0, so offsetX is cleared to hide
                            // it.
                            if (this.subState == 0 && this.menuSel == 4) {
                                this.offsetX = 0;
                                this.drawY = 0;
                            }
                            else {
                                this.offsetX = array[0];
                                this.offsetY = array[1];
                            }
                            // offsetX is the item category; 0 means an empty record and draws no
                            // detail.
                            if (this.offsetX != 0) {
                                this.drawX = array[3];
                                this.drawY = array[4];
                                drawItemName(graphics, this.offsetX, this.offsetY, 93, 196, 0);
                                // Category 5 skips the requirement line drawn from itemStats
                                // column 1.
                                if (this.offsetX != 5) {
                                    graphics.setColor(6965292);
                                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][12], 1, 150, 196, 0);
                                    TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][1], 200, 198, 1, 0);
                                }
                                graphics.setColor(6965292);
                                // Stat lines come from itemStats. Column 5 is the line count, and
                                // columns 6 + 2i and 7 + 2i hold the stat id and the base value,
                                // scaled by getStatValue with the enhance level. Category 5 items
                                // whose column 4 is 2 show the text itemTexts[column 6] instead.
                                if (GameData.itemStats[this.offsetX][this.offsetY][4] != 2 || this.offsetX != 5) {
                                    for (int i = 0; i < GameData.itemStats[this.offsetX][this.offsetY][5]; ++i) {
                                        this.tmp = GameData.itemStats[this.offsetX][this.offsetY][6 + (i << 1)];
                                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[2][this.tmp], 1, 93 + i % 2 * 70, 212 + (i / 2 << 4), 0);
                                        TextRenderer.drawNumber(graphics, GameData.getStatValue(this.tmp, GameData.itemStats[this.offsetX][this.offsetY][7 + (i << 1)], this.drawX), 120 + i % 2 * 70, 214 + (i / 2 << 4), 1, 0);
                                    }
                                }
                                else {
                                    drawItemText(graphics, this.offsetX, GameData.itemStats[this.offsetX][this.offsetY][6], 93, 218, 0);
                                }
                            }
                        }
                        drawFooter(graphics);
                        this.drawIconBox(graphics, 15, 284, 200, 20);
                    }
                    switch (this.subState) {
                        case 2: {
                            // The action menu box grows with its entries and keeps its middle near
                            // y 148, with top = 148 - 12 * n. Example: 3 actions give a top of 112
                            // and a frame height of 102.
                            this.drawPanelFrame(graphics, 12, 56, 148 - 12 * GameScreen.subMenuIds[this.mode].length, 128, 24 + 26 * GameScreen.subMenuIds[this.mode].length);
                            this.drawIconBox(graphics, 54, 148 - 12 * GameScreen.subMenuIds[this.mode].length, 128, 24 + 24 * GameScreen.subMenuIds[this.mode].length);
                            for (byte b11 = 0; b11 < GameScreen.subMenuIds[this.mode].length; ++b11) {
                                this.drawPanelFrame(graphics, (b11 == this.index) ? 6 : 7, 80, 148 - 12 * GameScreen.subMenuIds[this.mode].length + 12 + b11 * 24, 80, 20);
                                // Action labels are at labelIds[5][id - 3], since action ids start
                                // at 3.
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[5][GameScreen.subMenuIds[this.mode][b11] - 3], 1, 120, 158 - 12 * GameScreen.subMenuIds[this.mode].length + 12 + b11 * 24, 2);
                            }
                            break;
                        }
                        // Enhance preview: the current and next level, the cost of the next level,
                        // and each stat at both levels.
                        case 3: {
                            this.drawPanelFrame(graphics, 15, 16, 36, 208, 248);
                            this.drawIconBox(graphics, 16, 36, 208, 248);
                            GameScreen.uiSprites.drawFrame(graphics, 17, 57, 93);
                            drawCell(graphics, this.selectedData[0], this.selectedData[1], 57, 93);
                            drawItemName(graphics, this.selectedData[0], this.selectedData[1], 80, 80, 0);
                            graphics.setColor(16705972);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[6][0], -1, 50, 116, 0);
                            TextRenderer.drawNumber(graphics, this.selectedData[3], 110, 118, 1, 0);
                            GameScreen.uiSprites.drawRegion(graphics, 37, 120, 116, 0);
                            TextRenderer.drawNumber(graphics, this.selectedData[3] + 1, 134, 118, 1, 0);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[6][1], -1, 50, 130, 0);
                            TextRenderer.drawNumber(graphics, GameData.getEnhanceCost(this.selectedData[0], this.selectedData[1], this.selectedData[3] + 1), 110, 132, 1, 0);
                            this.drawPanelFrame(graphics, 0, 45, 146, 150, 108);
                            graphics.setColor(6965292);
                            for (byte b8 = 0; b8 < GameData.itemStats[this.selectedData[0]][this.selectedData[1]][5]; ++b8) {
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[2][GameData.itemStats[this.selectedData[0]][this.selectedData[1]][6 + (b8 << 1)]], -1, 51, 152 + b8 * 14, 0);
                                TextRenderer.drawNumber(graphics, GameData.getStatValue(GameData.itemStats[this.selectedData[0]][this.selectedData[1]][6 + (b8 << 1)], GameData.itemStats[this.selectedData[0]][this.selectedData[1]][7 + (b8 << 1)], this.selectedData[3]), 98, 154 + b8 * 14, 1, 17);
                                GameScreen.uiSprites.drawRegion(graphics, 37, 120, 152 + b8 * 14, 0);
                                TextRenderer.drawNumber(graphics, GameData.getStatValue(GameData.itemStats[this.selectedData[0]][this.selectedData[1]][6 + (b8 << 1)], GameData.itemStats[this.selectedData[0]][this.selectedData[1]][7 + (b8 << 1)], this.selectedData[3] + 1), 156, 154 + b8 * 14, 1, 17);
                            }
                            break;
                        }
                        // Socket preview: the current and next socket count and the cost of the
                        // next socket.
                        case 4: {
                            this.drawPanelFrame(graphics, 15, 16, 36, 208, 248);
                            this.drawIconBox(graphics, 16, 36, 208, 248);
                            GameScreen.uiSprites.drawFrame(graphics, 17, 57, 93);
                            drawCell(graphics, this.selectedData[0], this.selectedData[1], 57, 93);
                            drawItemName(graphics, this.selectedData[0], this.selectedData[1], 80, 80, 0);
                            drawSockets(graphics, this.selectedData, 80, 94);
                            graphics.setColor(16705972);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[6][2], -1, 50, 116, 0);
                            TextRenderer.drawNumber(graphics, this.selectedData[4], 110, 118, 1, 0);
                            GameScreen.uiSprites.drawRegion(graphics, 37, 120, 116, 0);
                            TextRenderer.drawNumber(graphics, this.selectedData[4] + 1, 134, 118, 1, 0);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[6][3], -1, 50, 130, 0);
                            TextRenderer.drawNumber(graphics, GameData.getSocketCost(this.selectedData[0], this.selectedData[1], this.selectedData[4] + 1), 110, 132, 1, 0);
                            break;
                        }
                        case 5: {
                            this.drawPanelFrame(graphics, 15, 32, 56, 176, 208);
                            this.drawIconBox(graphics, 32, 56, 176, 208);
                            GameScreen.uiSprites.drawFrame(graphics, 17, 57, 93);
                            drawCell(graphics, this.selectedData[0], this.selectedData[1], 57, 93);
                            drawItemName(graphics, this.selectedData[0], this.selectedData[1], 80, 80, 0);
                            drawSockets(graphics, this.selectedData, 80, 94);
                            // The first visible gem row follows page with one row above it,
                            // clamped to rows - 2, where rows = (candidateCount + 3) / 4; two rows
                            // of four are shown. Example: 10 gems give 3 rows and a limit of 1.
                            this.scrollTop = this.page - 1;
                            this.scrollTop = ((this.scrollTop <= 0) ? 0 : ((this.scrollTop > (this.candidateCount + 3) / 4 - 2 && (this.candidateCount + 3) / 4 - 2 >= 0) ? ((this.candidateCount + 3) / 4 - 2) : this.scrollTop));
                            this.drawScrollList(graphics, 3, true, this.page, this.scrollTop, this.candidateCount + 3 >> 2, 136, 2, 52, 120);
                            for (byte b9 = 0; b9 < 2; ++b9) {
                                for (byte b10 = 0; b10 < 4; ++b10) {
                                    GameScreen.uiSprites.drawFrame(graphics, 17, 72 + (b10 << 5), 140 + (b9 << 5));
                                    if ((this.scrollTop + b9 << 2) + b10 < this.candidateCount) {
                                        this.drawEntry(graphics, 5, GameState.pendingEvents[5][this.candidates[(this.scrollTop + b9 << 2) + b10]][1], GameState.pendingEvents[5][this.candidates[(this.scrollTop + b9 << 2) + b10]][2], 72 + (b10 << 5), 140 + (b9 << 5));
                                    }
                                    if (this.page == this.scrollTop + b9 && this.column == b10) {
                                        this.drawPanelFrame(graphics, 100, 72 + (b10 << 5), 140 + (b9 << 5), 30, 30);
                                    }
                                }
                            }
                            this.drawPanelFrame(graphics, 0, 52, 193, 136, 42);
                            // Details of the highlighted gem: its name and stat pairs taken
                            // straight from itemStats, without scaling.
                            this.tmp = GameState.pendingEvents[5][this.candidates[(this.page << 2) + this.column]][1];
                            drawItemName(graphics, 5, this.tmp, 57, 199, 0);
                            graphics.setColor(6965292);
                            for (int j = 0; j < GameData.itemStats[5][this.tmp][5]; ++j) {
                                this.drawY = GameData.itemStats[5][this.tmp][6 + (j << 1)];
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[2][this.drawY], -1, 57 + ((j & 0x1) << 6), 216 + (j >> 1) * 13, 0);
                                TextRenderer.drawNumber(graphics, GameData.itemStats[5][this.tmp][7 + (j << 1)], 83 + ((j & 0x1) << 6), 216 + (j >> 1) * 13, 1, 0);
                            }
                            break;
                        }
                        case 8: {
                            this.drawActionBarPanel(graphics, 93, this.page);
                            break;
                        }
                        case 9: {
                            // The sale dialog is hidden while a popup shows; the total uses the
                            // same price stat times 5 per unit as the sale itself.
                            if (!GameCanvas.showPopup) {
                                this.drawPanelFrame(graphics, 12, 56, 106, 128, 111);
                                this.drawIconBox(graphics, 56, 106, 128, 111);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][2], 0, 120, 136, 3);
                                drawItemName(graphics, this.selectedData[0], this.selectedData[1], 120, 150, 3);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][3], 0, 82, 156, 0);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][4], 0, 82, 172, 0);
                                if (this.selectedData[2] > 1) {
                                    GameScreen.uiSprites.drawRegion(graphics, 62, 116, 156, 0);
                                    GameScreen.uiSprites.drawRegion(graphics, 62, 161, 156, 1);
                                }
                                TextRenderer.drawNumber(graphics, this.page, 144, 162, 1, 3);
                                TextRenderer.drawNumber(graphics, GameData.itemStats[this.selectedData[0]][this.selectedData[1]][2] * 5 * this.page, 154, 177, 1, 3);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Region 35 is drawn over the step's panel, whatever the step.
                    GameScreen.uiSprites.drawRegion(graphics, 35, 106, 10, 0);
                    break;
                }
                case 3: {
                    switch (this.subState) {
                        case 0: {
                            this.drawBackground(graphics, 3);
                            // Skill list: four rows starting at scrollTop = menuSel - 3, clamped
                            // at 0 and at itemCount - 1. Each row has the skill icon, two buttons
                            // and one level mark per heroLevels step.
                            this.scrollTop = this.menuSel - 3;
                            this.scrollTop = ((this.scrollTop <= 0) ? 0 : ((this.scrollTop > this.itemCount - 1 && this.itemCount - 1 >= 0) ? (this.itemCount - 1) : this.scrollTop));
                            this.drawScrollBar(graphics, 105, this.menuSel, this.itemCount, 211, 60, 26);
                            for (byte b12 = 0; b12 < 4 && this.scrollTop + b12 < this.itemCount; ++b12) {
                                drawCell(graphics, 8, this.selectedData[this.scrollTop + b12], 30, 63 + b12 * 30);
                                for (byte b13 = 0; b13 < 2; ++b13) {
                                    if (this.state == 3 && this.menuSel == this.scrollTop + b12) {
                                        if (this.subSel == b13) {
                                            GameScreen.uiSprites.drawFrame(graphics, 17, 135 + b13 * 48, 66 + b12 * 30);
                                        }
                                        else {
                                            GameScreen.uiSprites.drawFrame(graphics, 18, 135 + b13 * 48, 66 + b12 * 30);
                                        }
                                    }
                                    else {
                                        GameScreen.uiSprites.drawFrame(graphics, 18, 135 + b13 * 48, 66 + b12 * 30);
                                    }
                                }
                                GameScreen.uiSprites.drawFrame(graphics, 25, 47, 74 + b12 * 30);
                                // Level marks step 12 pixels right and 3 pixels up per level,
                                // using regions 16 onward.
                                for (byte b14 = 0; b14 < GameState.heroLevels[this.selectedData[this.scrollTop + b12]]; ++b14) {
                                    GameScreen.uiSprites.drawRegion(graphics, b14 + 16, 47 + b14 * 12, 64 + b12 * 30 - b14 * 3, 0);
                                }
                            }
                            if (this.state == 3) {
                                graphics.setColor(65280);
                                TextRenderer.drawRubyText(graphics, GameData.skillNames[this.selectedData[this.menuSel]], -1, 43, 197, 0);
                                // The level number shows only for skills with a positive column 1.
                                if (GameData.skillInfo[this.selectedData[this.menuSel]][1] > 0) {
                                    TextRenderer.drawNumber(graphics, GameState.heroLevels[this.selectedData[this.menuSel]], 185, 199, 1, 0);
                                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][9], -1, 150, 197, 0);
                                }
                                for (int l = 0; l < GameData.skillStats[this.selectedData[this.menuSel]].length; ++l) {
                                    // Skill text is drawn glyph by glyph, 12 per line and 13
                                    // pixels between lines.
                                    TextRenderer.drawGlyph(graphics, GameData.skillStats[this.selectedData[this.menuSel]][l], -1, 45 + l % 12 * 12, 210 + l / 12 * 13);
                                }
                            }
                            break;
                        }
                        case 1: {
                            this.drawActionBarPanel(graphics, 90, this.subSel2);
                            break;
                        }
                        case 2: {
                            this.drawPanelFrame(graphics, 12, 56, 105, 128, 116);
                            this.drawIconBox(graphics, 56, 105, 128, 116);
                            graphics.setColor(16705972);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][10], -1, 73, 122, 0);
                            // The cost shown here matches what confirm charges: the level times
                            // skillInfo column 7.
                            TextRenderer.drawNumber(graphics, GameState.heroLevels[this.selectedData[this.menuSel]] * GameData.skillInfo[this.selectedData[this.menuSel]][7], 133, 123, 1, 0);
                            // The yes and no buttons, highlighted by mode.
                            for (byte b15 = 0; b15 < 2; ++b15) {
                                if (b15 == this.mode) {
                                    GameScreen.uiSprites.drawFrame(graphics, 17, 120, 156 + b15 * 24);
                                    graphics.setColor(16079153);
                                }
                                else {
                                    GameScreen.uiSprites.drawFrame(graphics, 18, 120, 156 + b15 * 24);
                                    graphics.setColor(16777215);
                                }
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][1 + b15 * 10], -1, 120, 157 + b15 * 24, 2);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    GameScreen.uiSprites.drawRegion(graphics, 37, 106, 9, 0);
                    drawFooter(graphics);
                    break;
                }
                case 4: {
                    this.markDirty();
                    this.drawBackground(graphics, 4);
                    // scrollTop = menuSel - 3, clamped to 0 through itemCount - 4, which keeps the
                    // highlight on row 3 once the list scrolls; the frame test below mirrors that
                    // with min(menuSel, 3).
                    this.scrollTop = this.menuSel - 3;
                    this.scrollTop = ((this.scrollTop <= 0) ? 0 : ((this.scrollTop > this.itemCount - 4 && this.itemCount - 4 >= 0) ? (this.itemCount - 4) : this.scrollTop));
                    this.drawScrollBar(graphics, 105, this.menuSel, this.itemCount, 206, 60, 26);
                    for (byte b16 = 0; b16 < 4; ++b16) {
                        this.drawPanelFrame(graphics, (((this.menuSel < 4) ? this.menuSel : 3) % 4 == b16) ? 18 : 13, 22, 53 + b16 * 30, 170, 25);
                        if (this.itemCount > 0) {
                            if (this.scrollTop + b16 < this.itemCount) {
                                // Quests flagged -1 take a different color from active ones.
                                if (GameData.flags[this.selectedData[b16 + this.scrollTop]] == -1) {
                                    graphics.setColor(6118749);
                                }
                                else {
                                    graphics.setColor(16765491);
                                }
                                TextRenderer.drawRubyText(graphics, GameData.questNames[this.selectedData[b16 + this.scrollTop]], -1, 107, 66 + b16 * 30, 2);
                            }
                            else {
                                // Rows past the end of the list, or all four rows of an empty
                                // list, show a placeholder label.
                                graphics.setColor(16777215);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][12], -1, 107, 66 + b16 * 30, 2);
                            }
                        }
                        else {
                            graphics.setColor(16777215);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][12], -1, 107, 66 + b16 * 30, 2);
                        }
                    }
                    if (this.state == 4 && this.menuSel < this.itemCount) {
                        graphics.setColor(65280);
                        // Quest text wraps at 13 glyphs per line.
                        for (int n6 = 0; n6 < GameData.questTexts[this.selectedData[this.menuSel]].length; ++n6) {
                            TextRenderer.drawGlyph(graphics, GameData.questTexts[this.selectedData[this.menuSel]][n6], -1, 40 + n6 % 13 * 12, 197 + n6 / 13 * 12);
                        }
                    }
                    drawFooter(graphics);
                    break;
                }
                case 8: {
                    switch (this.subState) {
                        case 0: {
                            // Stock page base layer: the item page background and equipment cells,
                            // then the stock grid.
                            this.drawBackground(graphics, 8);
                            GameScreen.uiSprites.drawFrame(graphics, 14, 45, 150);
                            GameScreen.uiSprites.drawRegion(graphics, 22, 19, 191, 0);
                            for (byte b17 = 0; b17 < 4; ++b17) {
                                GameScreen.uiSprites.drawFrame(graphics, 21, this.buttonPos[b17][0], this.buttonPos[b17][1]);
                                drawCell(graphics, GameState.equipment[b17 + 1][0], GameState.equipment[b17 + 1][1], this.buttonPos[b17][0], this.buttonPos[b17][1]);
                            }
                            for (byte b18 = 0; b18 < 6; ++b18) {
                                if (this.menuSel == b18 && this.state == 2) {
                                    graphics.setColor(16777215);
                                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[4][b18], -1, 17, 54 + b18 * 20, 0);
                                }
                                else {
                                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[4][b18], 0, 17, 54 + b18 * 20, 0);
                                }
                            }
                            for (byte b19 = 0; b19 < this.itemCount; ++b19) {
                                drawCell(graphics, GameData.shopStock[0][b19][0], GameData.shopStock[0][b19][1], 65 + b19 % 5 * 30, 64 + b19 / 5 * 30);
                            }
                            this.drawScrollBar(graphics, 105, this.subSel, (this.itemCount + 4) / 5, 206, 60, 26);
                            // Details for the item under the cursor; the price shown is itemStats
                            // column 2 times 20, matching what one unit costs in update.
                            if (this.state == 8) {
                                GameScreen.uiSprites.drawFrame(graphics, 24, 65 + this.subSel * 30, 64 + this.menuSel * 30);
                                this.offsetX = GameData.shopStock[0][this.menuSel * 5 + this.subSel][0];
                                this.offsetY = GameData.shopStock[0][this.menuSel * 5 + this.subSel][1];
                                drawItemName(graphics, this.offsetX, this.offsetY, 93, 193, 0);
                                TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][1], 170, 195, 1, 24);
                                graphics.setColor(6965292);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][0], 1, 190, 193, 0);
                                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][8], 1, 150, 250, 0);
                                TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][2] * 20, 177, 252, 1, 20);
                                for (byte b20 = 0; b20 < GameData.itemStats[this.offsetX][this.offsetY][5]; ++b20) {
                                    graphics.setColor(6965292);
                                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[2][GameData.itemStats[this.offsetX][this.offsetY][6 + (b20 << 1)]], 1, 93 + (b20 & 0x1) * 70, 213 + (b20 >> 1 << 4), 0);
                                    TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][7 + (b20 << 1)], 121 + (b20 & 0x1) * 70, 215 + (b20 >> 1 << 4), 1, 0);
                                }
                            }
                            drawFooter(graphics);
                            break;
                        }
                        case 1: {
                            // Purchase dialog: the quantity and the total kept in mode.
                            this.drawPanelFrame(graphics, 12, 56, 106, 128, 111);
                            this.drawIconBox(graphics, 56, 106, 128, 111);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][7], 1, 120, 136, 3);
                            drawItemName(graphics, GameData.shopStock[0][this.menuSel * 5 + this.subSel][0], GameData.shopStock[0][this.menuSel * 5 + this.subSel][1], 120, 150, 3);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][3], 1, 82, 156, 0);
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][4], 1, 82, 172, 0);
                            GameScreen.uiSprites.drawRegion(graphics, 62, 116, 156, 0);
                            GameScreen.uiSprites.drawRegion(graphics, 62, 161, 156, 1);
                            TextRenderer.drawNumber(graphics, this.subSel2, 144, 162, 1, 3);
                            TextRenderer.drawNumber(graphics, this.mode, 154, 177, 1, 3);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    GameScreen.uiSprites.drawRegion(graphics, 35, 106, 10, 0);
                    break;
                }
                case 10: {
                    // State 10 keeps requesting redraws so that the animation below advances on
                    // each render call.
                    GameCanvas.requestRedraw();
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after the static layer, so later calls repaint only what follows.
            GameScreen.redrawNeeded = false;
        }
        if (this.state == 10) {
            // play the opening animation once, then go to the main page
            final ImageLoader sprite = GameScreen.uiSprites;
            sprite.posX = 120;
            sprite.posY = 0;
            // Switching to pose 0 restarts the animation at frame 0.
            if (sprite.pose != 0) {
                sprite.frame = 0;
                sprite.pose = 0;
            }
            sprite.draw(graphics);
            sprite.frame++;
            boolean finished;
            // After the last frame of the pose, the frame wraps to 0 and changeState(0) shows the
            // header.
            if (sprite.frame >= sprite.frames[sprite.pose].length) {
                sprite.frame = 0;
                finished = true;
            }
            else {
                finished = false;
            }
            if (finished) {
                this.changeState(0);
            }
            GameCanvas.requestRedraw();
        }
        else if (this.state == 1) {
            // The bars are clipped to a width proportional to their value: 84 pixels times hp over
            // its maximum, the same for mana, and 144 pixels for experience. Example: hp 30 of 120
            // clips the bar to 21 pixels.
            TextRenderer.setClipEnabled(true);
            TextRenderer.setClipRect(129, 75, 84 * GameState.player.getHp() / GameState.player.getStatBonus((byte)5), 10);
            GameScreen.uiSprites.drawFrame(graphics, 27, 120, 75);
            TextRenderer.setClipRect(129, 98, 84 * GameState.mana / GameState.maxMana, 10);
            GameScreen.uiSprites.drawFrame(graphics, 28, 120, 98);
            TextRenderer.setClipRect(68, 138, 144 * GameState.exp / GameState.expNeeded(), 10);
            GameScreen.uiSprites.drawFrame(graphics, 29, 60, 136);
            TextRenderer.setClipEnabled(false);
        }
        else if (this.state == 5) {
            // The system menu is redrawn on each call in state 5, outside the redrawNeeded gate,
            // so its blinking highlight animates.
            switch (this.action) {
                case 0: {
                    final int selected = this.menuSel;
                    this.drawBackground(graphics, 5);
                    for (byte b21 = 0; b21 < GameScreen.menuOrder.length; ++b21) {
                        if (b21 == selected) {
                            graphics.setColor(((MainCanvas.frameCount & 0x2) == 0x0) ? 16711680 : 7011839);
                            graphics.fillRect(77, 64 + b21 * 200 / GameScreen.menuOrder.length, 86, 21);
                            this.drawPanelFrame(graphics, 6, 78, 65 + b21 * 200 / GameScreen.menuOrder.length, 84, 19);
                        }
                        else {
                            this.drawPanelFrame(graphics, 7, 78, 65 + b21 * 200 / GameScreen.menuOrder.length, 84, 19);
                        }
                        if (GameScreen.menuOrder[b21] <= 10) {
                            if (b21 == selected) {
                                graphics.setColor(16777215);
                                TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b21]], -1, 120, 75 + b21 * 200 / GameScreen.menuOrder.length, 2);
                            }
                            else {
                                graphics.setColor(16381040);
                                TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b21]], -1, 120, 75 + b21 * 200 / GameScreen.menuOrder.length, 2);
                            }
                        }
                        else if (b21 == selected) {
                            graphics.setColor(16777215);
                            TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b21]], -1, 120, 75 + b21 * 200 / GameScreen.menuOrder.length, 2);
                        }
                        else {
                            graphics.setColor(16381040);
                            TextRenderer.drawRubyText(graphics, GameScreen.textTable[GameScreen.menuOrder[b21]], -1, 120, 75 + b21 * 200 / GameScreen.menuOrder.length, 2);
                        }
                    }
                    this.drawMapLayer(graphics);
                    break;
                }
                case 1: {
                    this.drawSavePanel(graphics, this.subSel);
                    break;
                }
                case 2: {
                    this.drawSoundPanel(graphics);
                    break;
                }
                case 3: {
                    this.drawHelpPanel(graphics, this.subSel);
                    break;
                }
                case 4: {
                    this.drawQuitPanel(graphics, this.subSel);
                    break;
                }
                case 5: {
                    ShopMenu.getInstance().paint(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Skill buttons are redrawn on each call on the list so the selected label blinks;
        // scrollTop comes from the static pass above.
        if (this.state == 3 && this.subState == 0) {
            for (byte b22 = 0; b22 < 4 && this.scrollTop + b22 < this.itemCount; ++b22) {
                for (byte b23 = 0; b23 < 2; ++b23) {
                    if (this.state == 3 && this.menuSel == this.scrollTop + b22) {
                        if (this.subSel == b23) {
                            if ((MainCanvas.frameCount & 0x2) == 0x0) {
                                graphics.setColor(16775513);
                            }
                            else {
                                graphics.setColor(16711680);
                            }
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][b23], -1, 135 + b23 * 48, 67 + b22 * 30, 2);
                        }
                        else {
                            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][b23], 0, 135 + b23 * 48, 67 + b22 * 30, 2);
                        }
                    }
                    else {
                        graphics.setColor(10385735);
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][b23], 0, 135 + b23 * 48, 67 + b22 * 30, 2);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the help panel: a frame, a scroll bar sized for helpText.length - 5 positions, and
     * five lines starting at n, 25 pixels apart. dirty is set first so that the drawIconBox call
     * skips region 9.
     */
    public final void drawHelpPanel(final Graphics graphics, final int n) {
        this.dirty = true;
        this.drawPanelFrame(graphics, 11, 32, 56, 176, 208);
        this.drawIconBox(graphics, 35, 56, 165, 200);
        GameScreen.uiSprites.drawFrame(graphics, 13, 120, 86);
        this.drawPanelFrame(graphics, 15, 60, 100, 130, 135);
        this.drawScrollBar(graphics, 132, n, this.helpText.length - 5, 45, 105, 23);
        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][7], 1, 107, 81, 0);
        graphics.setColor(16777215);
        for (byte b = 0; b < 5; ++b) {
            if (b + n < this.helpText.length) {
                graphics.drawString(this.helpText[b + n], 120, 108 + b * 25, 17);
            }
        }
    }
    
    /**
     * Same layout as drawHelpPanel, for QuestLog.entries, with the header taken from
     * QuestLog.headers[4].
     */
    public final void drawKeyList(final Graphics graphics, final int n) {
        this.dirty = true;
        this.drawPanelFrame(graphics, 11, 32, 56, 176, 208);
        this.drawIconBox(graphics, 35, 56, 165, 200);
        GameScreen.uiSprites.drawFrame(graphics, 13, 120, 86);
        this.drawPanelFrame(graphics, 15, 60, 100, 130, 135);
        this.drawScrollBar(graphics, 130, n, QuestLog.entries.length - 5, 45, 105, 35);
        TextRenderer.drawRubyText(graphics, QuestLog.headers[4], 0, 120, 87, 2);
        graphics.setColor(16777215);
        for (byte b = 0; b < 5; ++b) {
            if (b + n < QuestLog.entries.length) {
                graphics.drawString(QuestLog.entries[b + n], 120, 108 + b * 25, 17);
            }
        }
    }
    
    /**
     * Rebuilds the quest list, returns to state 10 and sets GameCanvas.panelOpen, which drawHint
     * checks.
     */
    public final void refresh() {
        this.buildQuestList();
        this.resetState();
        GameCanvas.panelOpen = true;
    }
    
    /**
     * While panelOpen is set and the row is inside the list, draws the text of the highlighted
     * quest in a strip at the bottom, 18 glyphs per line.
     */
    public final void drawHint(final Graphics graphics) {
        if (GameCanvas.panelOpen && this.menuSel < this.itemCount) {
            this.drawPanelFrame(graphics, 15, 0, 255, 240, 65);
            graphics.setColor(16711680);
            for (int i = 0; i < GameData.questTexts[this.selectedData[this.menuSel]].length; ++i) {
                TextRenderer.drawGlyph(graphics, GameData.questTexts[this.selectedData[this.menuSel]][i], -1, 10 + i % 18 * 12, 265 + i / 18 * 12);
            }
        }
    }
    
    /**
     * Draws the four action bar slots 32 pixels apart at height n + 55 and highlights slot n2.
     * Empty (0) and skill (8) slots are drawn by drawCell without a count; item slots show the
     * count that GameState.getCount reports.
     */
    private void drawActionBarPanel(final Graphics graphics, final int n, final int n2) {
        this.drawPanelFrame(graphics, 12, 40, n, 160, 100);
        this.drawIconBox(graphics, 40, n, 160, 100);
        graphics.setColor(16705972);
        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][5], -1, 120, n + 33, 3);
        for (int i = 0; i < 4; ++i) {
            GameScreen.uiSprites.drawFrame(graphics, 21, 72 + (i << 5), n + 55);
            switch (GameState.actionBar[i][0]) {
                case 0:
                case 8: {
                    drawCell(graphics, GameState.actionBar[i][0], GameState.actionBar[i][1], 72 + (i << 5), n + 55);
                    break;
                }
                default: {
                    this.drawEntry(graphics, GameState.actionBar[i][0], GameState.actionBar[i][1], GameState.getInstance().getCount(GameState.actionBar[i][0], GameState.actionBar[i][1]), 72 + (i << 5), n + 55);
                    break;
                }
            }
            if (n2 == i) {
                GameScreen.uiSprites.drawFrame(graphics, 24, 72 + (i << 5), n + 55);
            }
        }
    }
    
    /**
     * Draws an icon cell at n3, n4 for category n and id n2. Category 0 draws nothing, and
     * category 8 takes the skill icon from skillInfo column 5. Other categories draw itemStats
     * column 3 as the background frame, then column 0 on top.
     */
    public static void drawCell(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        switch (n) {
            case 0: {
                return;
            }
            case 8: {
                GameScreen.tileRenderer.drawFrame(graphics, GameData.skillInfo[n2][5], n3, n4);
                return;
            }
            default: {
                GameScreen.tileRenderer.drawFrame(graphics, GameData.itemStats[n][n2][3], n3, n4);
                GameScreen.tileRenderer.drawFrame(graphics, GameData.itemStats[n][n2][0], n3, n4);
                return;
            }
        }
    }
    
    /**
     * Draws an item cell with its count n3 at the top left (9 pixels left, 8 up). A count of 0 or
     * less draws the empty cell instead, which is nothing.
     */
    public final void drawEntry(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n3 > 0) {
            drawCell(graphics, n, n2, n4, n5);
            TextRenderer.drawNumber(graphics, n3, n4 - 9, n5 - 8, 5, 0);
            return;
        }
        drawCell(graphics, 0, 0, n4, n5);
    }
    
    /**
     * Gold readout at the bottom of the pages.
     */
    private static void drawFooter(final Graphics graphics) {
        GameScreen.uiSprites.drawRegion(graphics, 21, 97, 291, 0);
        TextRenderer.drawNumber(graphics, GameState.gold, 120, 298, 1, 6);
    }
    
    /**
     * Draws a bar caption for n: 0 is hp over getStatBonus(5), 1 is mana over maxMana, and 2 is
     * experience as a percentage, exp * 100 / expNeeded. Example: 45 of 180 experience shows 25.
     */
    private static void drawCategoryIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        switch (n) {
            case 0: {
                GameScreen.uiSprites.drawFrame(graphics, 22, n2, n3);
                TextRenderer.drawScoreLine(graphics, GameState.player.hp, GameState.player.getStatBonus((byte)5), n2 + 50, n3 + 2, n);
                return;
            }
            case 1: {
                GameScreen.uiSprites.drawFrame(graphics, 22, n2, n3);
                TextRenderer.drawScoreLine(graphics, GameState.mana, GameState.maxMana, n2 + 50, n3 + 2, n);
                return;
            }
            case 2: {
                GameScreen.uiSprites.drawFrame(graphics, 23, n2, n3);
                TextRenderer.drawScoreLine(graphics, GameState.exp * 100 / GameState.expNeeded(), 100, n2 + 50, n3 + 2, n);
                TextRenderer.drawAligned(graphics, 4, n2 + 72, n3 + 2, 1, n);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Back to state 10 with a full repaint requested.
     */
    public final void restart() {
        this.resetState();
        GameScreen.redrawNeeded = true;
    }
    
    private void drawMapLayer(final Graphics graphics) {
        if (this.cursorSprite != null) {
            this.cursorSprite.drawAt(graphics, 145, 57, 0);
        }
    }
    
    /**
     * Draws the volume panel: eight bars whose height grows by 2 pixels per step, from 2 to 16,
     * with the top of bar i at 146 + (7 - i) * 2, so each bar ends at y 162. Bars below the volume
     * take one color and the rest another. The arrows are hidden at volume 0 or 8.
     */
    public final void drawSoundPanel(final Graphics graphics) {
        this.dirty = true;
        this.drawPanelFrame(graphics, 11, 32, 56, 176, 208);
        this.drawIconBox(graphics, 35, 56, 165, 200);
        GameScreen.uiSprites.drawFrame(graphics, 13, 120, 86);
        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][11], 0, 96, 80, 0);
        for (int i = 0; i < 8; ++i) {
            TextRenderer.fillRectColor(graphics, (i < SoundManager.volume) ? 16711680 : 16777215, 80 + i * 10 + 4, 146 + (7 - i << 1), 9, i + 1 << 1);
        }
        if (SoundManager.volume != 0) {
            GameScreen.uiSprites.drawRegion(graphics, 62, 65, 150, 0);
        }
        if (SoundManager.volume != 8) {
            GameScreen.uiSprites.drawRegion(graphics, 62, 171, 150, 1);
        }
    }
    
    private void markDirty() {
        this.dirty = true;
    }
    
    /**
     * Draws the panel corner regions: region 9 at the lower left unless dirty is set, in which
     * case the flag is consumed, and region 10 at the lower right in both cases.
     */
    public final void drawIconBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (!this.dirty) {
            GameScreen.uiSprites.drawRegion(graphics, 9, n + 3, n2 + n4 - 20, 0);
        }
        else {
            this.dirty = false;
        }
        GameScreen.uiSprites.drawRegion(graphics, 10, n + n3 - 20, n2 + n4 - 20, 0);
    }
    
    /**
     * Draws a framed list with a scroll bar in style n. n2 is the selected row, n3 the first
     * visible row, n4 the total rows, n5 the width, n6 the visible rows, and n7, n8 the position.
     * The frame height and bar length grow with n6; for example, style 3 with 2 rows gives a
     * height of 72 and a bar 66 pixels long.
     */
    private void drawScrollList(final Graphics graphics, final int n, final boolean b, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        switch (n) {
            case 0: {
                this.drawPanelFrame(graphics, 4, n7, n8, n5, n6 * 23 + 7);
                this.drawScrollBar(graphics, n6 * 21 + 1, n2, n4, n7 + 75, n8 + 8, 20);
                return;
            }
            case 1: {
                this.drawPanelFrame(graphics, 4, n7 + 3, n8, n5, n6 * 26 + 6);
                for (int i = 0; i < n6; ++i) {
                    // Styles 1, 2 and 4 mark the visible row that equals n2.
                    if (n3 + i == n2) {
                        this.drawPanelFrame(graphics, 22, n7 + 6, n8 + 4 + i * 26, n5 - 8, 24);
                    }
                    else {
                        this.drawPanelFrame(graphics, 4, n7 + 6, n8 + 4 + i * 26, n5 - 8, 24);
                    }
                }
                this.drawScrollBar(graphics, n6 * 24 + 2, n2, n4, n7 - 15, n8 + 6, 20);
                return;
            }
            case 2: {
                this.drawPanelFrame(graphics, 4, n7 + 3, n8, n5, n6 * 26 + 8);
                for (int j = 0; j < n6; ++j) {
                    if (n3 + j == n2) {
                        this.drawPanelFrame(graphics, 22, n7 + 5, n8 + 4 + j * 26, n5 - 5, 26);
                    }
                }
                this.drawScrollBar(graphics, n6 * 26 + 2, n2, n4, n7 - 15, n8 + 3, 20);
                return;
            }
            case 3: {
                this.drawPanelFrame(graphics, 5, n7, n8, n5, n6 * 32 + 8);
                this.drawScrollBar(graphics, n6 * 32 + 2, n2, n4, n7 - 15, n8 + 3, 20);
                return;
            }
            case 4: {
                this.drawPanelFrame(graphics, 4, n7 + 2, n8, n5 + 5, n6 * 34 + 17);
                for (int k = 0; k < n6; ++k) {
                    if (n3 + k == n2) {
                        this.drawPanelFrame(graphics, 22, n7 + 4, n8 + 2 + k * 41, n5, 40);
                    }
                }
                this.drawScrollBar(graphics, n6 * 34 + 2, n2, n4, n7 - 15, n8 + 6, 20);
                return;
            }
            case 5: {
                this.drawScrollBar(graphics, n6 * 21 + 1, n2, n4, n7 + 75, n8 + 15, 20);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws a scroll track of length n at n4, n5 - 3. When there is more than one position, it
     * also draws a thumb at n5 + n2 * (n - n6) / (n3 - 1) + 6. Example: length 105, n6 of 26 and
     * position 2 of 5 give 2 * 79 / 4 = 39, so the thumb sits at n5 + 45.
     */
    private void drawScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.drawPanelFrame(graphics, 17, n4, n5 - 3, 6, n);
        // With one position or none, no thumb is drawn, which also keeps n3 - 1 from being zero in
        // the division.
        if (n3 > 1) {
            GameScreen.uiSprites.drawRegion(graphics, 40, n4 - 1, n5 + n2 * (n - n6) / (n3 - 1) + 6, 0);
        }
    }
    
    /**
     * Draws the page background for n. Every value except 5 starts with the full-screen frame and
     * header frame 10, then adds the panels and empty cells of that page. Values 2 and 8 share the
     * item layout, with six category slots and a 5 by 4 grid.
     */
    private void drawBackground(final Graphics graphics, final int n) {
        if (n != 5) {
            this.drawPanelFrame(graphics, 11, 0, 32, 240, 288);
            GameScreen.uiSprites.drawFrame(graphics, 10, 120, 0);
        }
        switch (n) {
            case 1: {
                GameScreen.uiSprites.drawRegion(graphics, 22, 12, 45, 0);
                this.drawPanelFrame(graphics, 12, 84, 45, 143, 74);
                this.drawPanelFrame(graphics, 13, 17, 123, 206, 30);
                this.drawPanelFrame(graphics, 14, 11, 158, 218, 122);
                this.drawPanelFrame(graphics, 15, 51, 284, 138, 25);
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 2; ++j) {
                        GameScreen.uiSprites.drawFrame(graphics, 19, 68 + j * 100, 177 + i * 28);
                    }
                }
                return;
            }
            case 2:
            case 8: {
                this.drawPanelFrame(graphics, 16, 42, 43, 187, 131);
                this.drawPanelFrame(graphics, 14, 11, 178, 218, 101);
                this.drawPanelFrame(graphics, 15, 51, 284, 138, 25);
                this.drawPanelFrame(graphics, 12, 87, 185, 133, 86);
                for (int k = 0; k < 6; ++k) {
                    GameScreen.uiSprites.drawFrame(graphics, 15, 45, 50 + k * 20);
                }
                for (byte b = 0; b < 4; ++b) {
                    for (byte b2 = 0; b2 < 5; ++b2) {
                        GameScreen.uiSprites.drawFrame(graphics, 21, 65 + b2 * 30, 64 + b * 30);
                    }
                }
                return;
            }
            case 3: {
                this.drawPanelFrame(graphics, 16, 12, 43, 216, 131);
                this.drawPanelFrame(graphics, 14, 11, 178, 218, 101);
                this.drawPanelFrame(graphics, 15, 51, 284, 138, 25);
                for (int l = 0; l < 4; ++l) {
                    GameScreen.uiSprites.drawFrame(graphics, 21, 30, 63 + l * 30);
                }
                return;
            }
            case 4: {
                this.drawPanelFrame(graphics, 16, 12, 43, 216, 131);
                this.drawPanelFrame(graphics, 14, 11, 178, 218, 101);
                this.drawPanelFrame(graphics, 15, 51, 284, 138, 25);
                return;
            }
            case 5: {
                this.drawPanelFrame(graphics, 20, 120, 16, 0, 288);
                return;
            }
            case 10: {
                this.drawPanelFrame(graphics, 16, 12, 43, 216, 131);
                this.drawPanelFrame(graphics, 14, 11, 178, 218, 101);
                this.drawPanelFrame(graphics, 15, 51, 284, 138, 25);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws panel style n at n2, n3 with size n4 by n5. Styles 0 to 7 fill nested rectangles, one
     * per color, each one pixel inside the last; style 11 tiles 16-pixel sprite pieces. Styles 12
     * to 19 fill with the base style named in panelColors and add sprite corners, and style 20
     * stacks a vertical column. Other values draw nothing.
     */
    public final void drawPanelFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                for (int i = 0; i < GameScreen.panelColors[n].length; ++i) {
                    graphics.setColor(GameScreen.panelColors[n][i]);
                    // Example for style 6 (four colors) at 78, 65 with size 84 by 19: rectangles
                    // of 84x19, 82x17, 80x15 and 78x13, each shifted by one pixel.
                    graphics.fillRect(n2 + i, n3 + i, n4 - (i << 1), n5 - (i << 1));
                }
                return;
            }
            case 11: {
                // Tiles across: (n4 + 15) / 16 - 1; tiles down: (n5 + 15) / 16. Example: 176 by
                // 208 gives 10 by 13 fill tiles, 11 pieces along the top and bottom edges, and 13
                // along each side.
                final int n6 = (n4 + 15) / 16 - 1;
                final int n7 = (n5 + 15) / 16;
                for (int j = 0; j < n6; ++j) {
                    for (int k = 0; k < n7; ++k) {
                        GameScreen.uiSprites.drawRegion(graphics, 39, n2 + (j << 4), n3 + (k << 4), 0);
                    }
                }
                for (int l = 0; l < n6 + 1; ++l) {
                    GameScreen.uiSprites.drawRegion(graphics, 4, n2 + (l << 4), n3, 6);
                    GameScreen.uiSprites.drawRegion(graphics, 4, n2 + (l << 4), n3 + n5 - 8, 5);
                }
                for (int n9 = 0; n9 < n7; ++n9) {
                    GameScreen.uiSprites.drawRegion(graphics, 4, n2, n3 + (n9 << 4), 0);
                    GameScreen.uiSprites.drawRegion(graphics, 4, n2 + n4 - 7, n3 + (n9 << 4), 1);
                }
                GameScreen.uiSprites.drawRegion(graphics, 60, n2, n3 - 15, 0);
                GameScreen.uiSprites.drawRegion(graphics, 60, n2 + n4 - 26, n3 - 15, 1);
                GameScreen.uiSprites.drawRegion(graphics, 3, n2 + 1, n3 + n5 - 10, 0);
                GameScreen.uiSprites.drawRegion(graphics, 3, n2 + n4 - 10, n3 + n5 - 10, 0);
                return;
            }
            case 12: {
                // panelColors[12][0] is 0, so the fill is style 0 before the four corners are
                // placed.
                this.drawPanelFrame(graphics, GameScreen.panelColors[n][0], n2, n3, n4, n5);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2, n3, 0);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2 + n4 - 16, n3, 1);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2, n3 + n5 - 16, 2);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2 + n4 - 16, n3 + n5 - 16, 3);
                return;
            }
            case 13:
            case 15:
            case 18: {
                this.drawPanelFrame(graphics, GameScreen.panelColors[n][0], n2, n3, n4, n5);
                // For styles 13, 15 and 18, the second value picks the corner pair: 0 puts the
                // corners at the lower right and top left, and 1 puts them at the lower left and
                // top right.
                if (GameScreen.panelColors[n][1] == 0) {
                    GameScreen.uiSprites.drawRegion(graphics, 8, n2 + n4 - 1 - 23, n3 + n5 - 23, 0);
                    GameScreen.uiSprites.drawRegion(graphics, 8, n2 + 1, n3, 3);
                    return;
                }
                GameScreen.uiSprites.drawRegion(graphics, 8, n2 + 1, n3 + n5 - 23, 1);
                GameScreen.uiSprites.drawRegion(graphics, 8, n2 + n4 - 24, n3, 2);
                return;
            }
            case 14: {
                this.drawPanelFrame(graphics, GameScreen.panelColors[n][0], n2, n3, n4, n5);
                GameScreen.uiSprites.drawRegion(graphics, 6, n2, n3, 0);
                GameScreen.uiSprites.drawRegion(graphics, 6, n2 + n4 - 48, n3 + n5 - 48, 3);
                GameScreen.uiSprites.drawRegion(graphics, 7, n2 + n4 - 16, n3, 3);
                GameScreen.uiSprites.drawRegion(graphics, 7, n2, n3 + n5 - 16, 0);
                return;
            }
            case 16: {
                this.drawPanelFrame(graphics, GameScreen.panelColors[n][0], n2, n3, n4, n5);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2, n3, 0);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2 + n4 - 16, n3, 1);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2, n3 + n5 - 16, 2);
                GameScreen.uiSprites.drawRegion(graphics, 63, n2 + n4 - 14, n3 + n5 - 28, 1);
                return;
            }
            case 17: {
                this.drawPanelFrame(graphics, GameScreen.panelColors[n][0], n2, n3, n4, n5);
                GameScreen.uiSprites.drawRegion(graphics, 41, n2 - 1, n3, 0);
                GameScreen.uiSprites.drawRegion(graphics, 41, n2 - 1, n3 + n5 - 21, 2);
                return;
            }
            case 19: {
                this.drawPanelFrame(graphics, GameScreen.panelColors[n][0], n2, n3, n4, n5);
                // Top border pieces: (n4 / 2 + 15) / 16 from each end toward the middle.
                final int n10 = (n4 / 2 + 15) / 16;
                for (int n11 = 0; n11 < n10; ++n11) {
                    GameScreen.uiSprites.drawRegion(graphics, 64, n2 + 3 + (n11 << 4), n3 + 3, 0);
                }
                for (int n12 = 0; n12 < n10; ++n12) {
                    GameScreen.uiSprites.drawRegion(graphics, 64, n2 + n4 - 3 - 16 - (n12 << 4), n3 + 3, 0);
                }
                GameScreen.uiSprites.drawRegion(graphics, 65, n2 + n4 - 61 - 3, n3 + n5 - 3 - 37, 0);
                GameScreen.uiSprites.drawRegion(graphics, 65, n2 + 3, n3 + 3, 3);
                GameScreen.uiSprites.drawRegion(graphics, 68, n2 - 1, n3, 0);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2 + n4 - 16, n3, 1);
                GameScreen.uiSprites.drawRegion(graphics, 5, n2, n3 + n5 - 16, 2);
                GameScreen.uiSprites.drawRegion(graphics, 63, n2 + n4 - 14, n3 + n5 - 28, 1);
                return;
            }
            case 20: {
                // Vertical column: a head frame at n3, then (n5 - 143 + 15) / 16 middle pieces
                // from n3 + 80 every 16 pixels, then a foot at n3 + n5. Example: n5 of 288 gives
                // 10 middle pieces.
                final int n13 = (n5 - 63 - 80 + 15) / 16;
                GameScreen.uiSprites.drawFrame(graphics, 31, n2, n3);
                for (int n14 = 0; n14 < n13; ++n14) {
                    GameScreen.uiSprites.drawFrame(graphics, 33, n2, n3 + 80 + (n14 << 4));
                }
                GameScreen.uiSprites.drawFrame(graphics, 32, n2, n3 + n5);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws one region per socket, using the record's count at index 4: region 35 for an empty
     * socket and 34 for a filled one, 20 pixels apart from 80, 94.
     */
    private static void drawSockets(final Graphics graphics, final short[] array, final int n, final int n2) {
        for (byte b = 0; b < array[4]; ++b) {
            GameScreen.uiSprites.drawRegion(graphics, (array[b + 5] == 0) ? 35 : 34, 80 + b * 20, 94, 0);
        }
    }
    
    /**
     * Draws an item name in the color GameData.getColor gives for it; category 0 draws nothing.
     */
    public static void drawItemName(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n == 0) {
            return;
        }
        graphics.setColor(GameData.getColor(n, n2));
        TextRenderer.drawRubyText(graphics, GameData.itemNames[n][n2], -1, n3, n4, n5);
    }
    
    /**
     * Draws the description text itemTexts[n2] in the item's color; category 0 draws nothing.
     */
    private static void drawItemText(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n == 0) {
            return;
        }
        graphics.setColor(GameData.getColor(n, n2));
        TextRenderer.drawRubyText(graphics, GameData.itemTexts[n2], -1, n3, n4, 0);
    }
    
    /**
     * Draws an item name followed by a value. The value starts 12 pixels after the name, which is
     * 12 pixels wide per glyph, and 6 pixels lower.
     */
    public final void drawEquip(final Graphics graphics, final int n, final int n2, final int n3, int n4, final int n5, final int n6) {
        drawItemName(graphics, n, n2, n3, n4, 0);
        int n7 = n3 + GameData.itemNames[n][n2].length * 12;
        n4 += 6;
        n7 += 12;
        TextRenderer.drawAligned(graphics, 3, n7, n4, 1, 10);
        TextRenderer.drawNumber(graphics, n5, n7, n4, 1, 6);
    }
    
    /**
     * Draws the loading screen: a black fill, the title, the current tip wrapped at 230 /
     * charWidth characters per line, and the progress n. When the player's first animation exists,
     * it is drawn moving right by 2 pixels per unit of n.
     */
    public static void drawLoadingScreen(final Graphics graphics, final int n) {
        TextRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
        TextRenderer.drawStringColored(graphics, "真三国-武斗乾坤", 120, 5, 17, 16439945);
        graphics.setColor(16777215);
        // Characters per line; for example, a charWidth of 12 gives 19.
        final byte b = (byte)(230 / FontHolder.charWidth);
        for (byte b2 = 0; b2 < GameCanvas.tips[GameCanvas.tipIndex].length; ++b2) {
            graphics.drawChar(GameCanvas.tips[GameCanvas.tipIndex][b2], 5 + FontHolder.charWidth * (b2 % b), 10 + FontHolder.lineHeight + FontHolder.lineHeight * (b2 / b), 20);
        }
        TextRenderer.drawStringColored(graphics, "ExampleUser修改" + n + "%", 235, 317 - FontHolder.lineHeight, 24, 62580);
        if (GameState.player != null && GameState.player.animTable[0] != null && GameState.player.animTable[0].length > 0) {
            GameState.player.drawAnimated(graphics, 7, 0 + (n << 1), 160);
        }
    }
    
    /**
     * Builds the party list for the map selector from joined parties. The party whose column 0
     * equals GameData.leaderId goes first, then the rest in index order, and the view is centred
     * on the first party's map rectangle.
     */
    public final void initMap() {
        GameScreen.redrawNeeded = true;
        GameCanvas.showBanner = true;
        this.itemCount = 0;
        // menuSel holds a search result here: -1 when no joined party matches, in which case party
        // 0 goes first.
        this.menuSel = -1;
        for (int i = 0; i < GameData.partyData.length; ++i) {
            if (GameData.partyJoined[i]) {
                ++this.itemCount;
                if (GameData.partyData[i][0] == GameData.leaderId) {
                    this.menuSel = i;
                }
            }
        }
        this.selectedData = new short[this.itemCount];
        if (this.menuSel == -1) {
            this.selectedData[0] = 0;
        }
        else {
            this.selectedData[0] = (short)this.menuSel;
        }
        // The second pass fills from position 1 and skips the first party so it is not listed
        // twice.
        this.itemCount = 1;
        for (short n = 0; n < GameData.partyData.length; ++n) {
            if (GameData.partyJoined[n] && n != this.selectedData[0]) {
                this.selectedData[this.itemCount] = n;
                ++this.itemCount;
            }
        }
        this.menuSel = 0;
        // Centres the rectangle at half scale, so its centre x / 2 + w / 4 ends up at screen x
        // 120, and the y centre at 176. Example: x 200 and width 80 give offsetX = 100 + 20 - 120
        // = 0.
        this.offsetX = -120 + (this.mapRects[GameData.partyData[this.selectedData[0]][0]][0] >> 1) + (this.mapRects[GameData.partyData[this.selectedData[0]][0]][2] >> 2);
        this.offsetY = -176 + (this.mapRects[GameData.partyData[this.selectedData[0]][0]][1] >> 1) + (this.mapRects[GameData.partyData[this.selectedData[0]][0]][3] >> 2);
    }
    
    /**
     * Handles one frame of the map selector. Moving the cursor recentres the view on the new
     * party's rectangle. Confirming on a party whose column 0 differs from leaderId stores its
     * columns 1, 2 and 0 in GameData's pending fields and returns column 0. Confirming on the
     * leader's party, or pressing key 8192, hides the banner, and the method returns -1.
     */
    public final int updateMapSelect() {
        if (MainCanvas.keyState != 0) {
            GameScreen.redrawNeeded = true;
        }
        if (MainCanvas.consumeKey(8)) {
            this.menuSel = ((--this.menuSel < 0) ? 0 : this.menuSel);
            this.offsetX = -120 + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][0] >> 1) + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][2] >> 2);
            this.offsetY = -176 + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][1] >> 1) + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][3] >> 2);
        }
        else if (MainCanvas.consumeKey(4)) {
            // Moving down clamps at the last party.
            this.menuSel = ((++this.menuSel >= this.itemCount) ? (this.itemCount - 1) : this.menuSel);
            this.offsetX = -120 + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][0] >> 1) + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][2] >> 2);
            this.offsetY = -176 + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][1] >> 1) + (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][3] >> 2);
        }
        else {
            if (MainCanvas.consumeKey(4112)) {
                GameCanvas.showBanner = false;
                if (GameData.partyData[this.selectedData[this.menuSel]][0] != GameData.leaderId) {
                    GameData.pendingX = GameData.partyData[this.selectedData[this.menuSel]][1];
                    GameData.pendingY = GameData.partyData[this.selectedData[this.menuSel]][2];
                    GameData.pendingStage = (byte) GameData.partyData[this.selectedData[this.menuSel]][0];
                    return GameData.partyData[this.selectedData[this.menuSel]][0];
                }
                return -1;
            }
            if (MainCanvas.consumeKey(8192)) {
                GameCanvas.showBanner = false;
            }
        }
        return -1;
    }
    
    /**
     * Draws the map selector. The static part (frame, party list and map rectangles at half scale,
     * clipped to the map box) repaints only while redrawNeeded is set; the markers on top are
     * drawn on every call.
     */
    public final void drawMap(final Graphics graphics) {
        if (GameScreen.redrawNeeded) {
            GameScreen.redrawNeeded = false;
            this.drawPanelFrame(graphics, 15, 0, 0, 240, 320);
            this.drawIconBox(graphics, 0, 0, 240, 320);
            GameScreen.uiSprites.drawFrame(graphics, 15, 120, 30);
            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[7][0], 0, 120, 30, 2);
            GameScreen.uiSprites.drawRegion(graphics, 17, 33, 21, 1);
            GameScreen.uiSprites.drawRegion(graphics, 17, 172, 21, 0);
            this.scrollTop = this.menuSel - 1;
            // Three list rows are shown, scrolled so the cursor has one row above it, clamped at
            // itemCount - 3.
            this.scrollTop = ((this.scrollTop <= 0) ? 0 : ((this.scrollTop > this.itemCount - 3 && this.itemCount - 3 >= 0) ? (this.itemCount - 3) : this.scrollTop));
            this.drawScrollList(graphics, 1, true, this.menuSel, this.scrollTop, this.itemCount, 180, 3, 30, 197);
            graphics.setColor(16705972);
            for (byte b = 0; b < 3; ++b) {
                if (this.scrollTop + b < this.itemCount) {
                    TextRenderer.drawRubyText(graphics, GameData.slotNames[GameData.partyData[this.selectedData[this.scrollTop + b]][0]], -1, 120, 214 + b * 26, 2);
                }
            }
            this.drawPanelFrame(graphics, 4, 30, 48, 180, 145);
            graphics.setClip(34, 52, 172, 137);
            // The map is drawn in passes: outer outlines, inner outlines, blocks, then rectangle
            // fills, so later fills cover the earlier lines.
            for (int i = 0; i < this.mapRects.length; ++i) {
                graphics.setColor(14203016);
                graphics.drawRect((this.mapRects[i][0] >> 1) - this.offsetX - 1, (this.mapRects[i][1] >> 1) - this.offsetY - 1, (this.mapRects[i][2] >> 1) + 2, (this.mapRects[i][3] >> 1) + 2);
            }
            for (int j = 0; j < this.mapRects.length; ++j) {
                graphics.setColor(7353876);
                graphics.drawRect((this.mapRects[j][0] >> 1) - this.offsetX, (this.mapRects[j][1] >> 1) - this.offsetY, this.mapRects[j][2] >> 1, this.mapRects[j][3] >> 1);
            }
            for (int k = 0; k < this.mapBlocks.length; ++k) {
                graphics.setColor(16310416);
                graphics.fillRect((this.mapBlocks[k][0] >> 1) + 1 - this.offsetX, (this.mapBlocks[k][1] >> 1) + 1 - this.offsetY, this.mapBlocks[k][2] >> 1, this.mapBlocks[k][3] >> 1);
            }
            for (int l = 0; l < this.mapRects.length; ++l) {
                if (this.mapRects[l][4] == -1) {
                    graphics.setColor(13127728);
                }
                else {
                    graphics.setColor(16310416);
                }
                graphics.fillRect((this.mapRects[l][0] >> 1) - this.offsetX + 1, (this.mapRects[l][1] >> 1) - this.offsetY + 1, (this.mapRects[l][2] >> 1) - 1, (this.mapRects[l][3] >> 1) - 1);
            }
            // Resets the clip to a large area once the map box is done.
            graphics.setClip(0, 0, 30000, 30000);
        }
        TextRenderer.setClipEnabled(true);
        TextRenderer.setClipRect(34, 52, 172, 137);
        // Marker position inside the 172 by 137 box: the rectangle's half-scale x, plus the
        // party's x times 3 / 128, minus the scroll offset and the box's left edge of 34. Example:
        // a party x of 256 adds 6 pixels.
        this.drawX = (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][0] >> 1) + (GameData.partyData[this.selectedData[this.menuSel]][1] * 3 >> 7) - this.offsetX - 34;
        this.drawY = (this.mapRects[GameData.partyData[this.selectedData[this.menuSel]][0]][1] >> 1) + (GameData.partyData[this.selectedData[this.menuSel]][2] * 3 >> 7) - this.offsetY - 52;
        // Inside the box, the marker switches between two regions as bit 3 of frameCount flips.
        if (this.drawX >= 0 && this.drawX <= 172 && this.drawY >= 0 && this.drawY <= 137) {
            GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 52 : 53, this.drawX + 120 - 92, this.drawY + 160 - 114, 0);
        }
        else {
            // off-screen: point an arrow at the edge toward the marker
            this.tmp = MathUtil.angleTo(this.drawX - 86, this.drawY - 68);
            // Outside the box, the angle from the box centre (86, 68) picks the edge: 45 to 134
            // draws at y 178, 135 to 224 at x 34, 225 to 314 at y 52, and the rest at x 195. The
            // position along the edge is clamped to 4..168 or 4..133.
            if (this.tmp >= 45 && this.tmp < 315) {
                if (this.tmp < 135) {
                    GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 56 : 57, 30 + ((this.drawX < 4) ? 4 : ((this.drawX > 168) ? 168 : this.drawX)), 178, 7);
                }
                else if (this.tmp < 225) {
                    GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 56 : 57, 34, 48 + ((this.drawY < 4) ? 4 : ((this.drawY > 133) ? 133 : this.drawY)), 0);
                }
                else {
                    GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 56 : 57, 30 + ((this.drawX < 4) ? 4 : ((this.drawX > 168) ? 168 : this.drawX)), 52, 4);
                }
            }
            else {
                GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 56 : 57, 195, 48 + ((this.drawY < 4) ? 4 : ((this.drawY > 133) ? 133 : this.drawY)), 1);
            }
        }
        // Further markers come from GameCanvas.reservedSlots entries whose column 1 is 1. They are
        // placed by the same rules, with column 0 as the rectangle and columns 2 and 3 as the
        // position.
        for (int n = 0; n < GameCanvas.reservedSlots.length; ++n) {
            switch (GameCanvas.reservedSlots[n][1]) {
                case 1: {
                    this.drawX = (this.mapRects[GameCanvas.reservedSlots[n][0]][0] >> 1) + (GameCanvas.reservedSlots[n][2] * 3 >> 7) - this.offsetX - 34;
                    this.drawY = (this.mapRects[GameCanvas.reservedSlots[n][0]][1] >> 1) + (GameCanvas.reservedSlots[n][3] * 3 >> 7) - this.offsetY - 52;
                    if (this.drawX >= 0 && this.drawX <= 172 && this.drawY >= 0 && this.drawY <= 137) {
                        GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 50 : 51, this.drawX + 120 - 88, this.drawY + 160 - 116, 0);
                        break;
                    }
                    this.tmp = MathUtil.angleTo(this.drawX - 86, this.drawY - 68);
                    if (this.tmp >= 45 && this.tmp < 315) {
                        if (this.tmp < 135) {
                            GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 54 : 55, 30 + ((this.drawX < 4) ? 4 : ((this.drawX > 168) ? 168 : this.drawX)), 178, 7);
                            break;
                        }
                        if (this.tmp < 225) {
                            GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 54 : 55, 34, 48 + ((this.drawY < 4) ? 4 : ((this.drawY > 133) ? 133 : this.drawY)), 0);
                            break;
                        }
                        GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 54 : 55, 30 + ((this.drawX < 4) ? 4 : ((this.drawX > 168) ? 168 : this.drawX)), 52, 4);
                        break;
                    }
                    GameScreen.uiSprites.drawRegion(graphics, ((MainCanvas.frameCount & 0x8) == 0x0) ? 54 : 55, 195, 48 + ((this.drawY < 4) ? 4 : ((this.drawY > 133) ? 133 : this.drawY)), 1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        TextRenderer.setClipEnabled(false);
    }
    
    /**
     * Starts a story scene. When b >= 0, it loads the text table numbered b and sets textTotal to
     * four steps per glyph; otherwise the scene lasts 60 steps with no text. When b2 >= 0, it
     * loads a picture. Example: two lines of 10 and 6 glyphs give a textTotal of 64.
     */
    public final void loadStory(final byte b, final byte b2) {
        // loading stays true until stopStory.
        GameScreen.loading = true;
        if (b >= 0) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/tt" + b + ".hy"));
            try {
                this.storyText = MathUtil.readTable(dataInputStream);
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.textTotal = 0;
            for (int i = 0; i < this.storyText.length; ++i) {
                this.textTotal += this.storyText[i].length << 2;
            }
            this.textLine = 0;
            this.textChar = 0;
        }
        else {
            this.textTotal = 60;
        }
        this.textPos = 0;
        if (b2 >= 0) {
            this.storyImage = MathUtil.loadImage("/u/tt" + b2);
        }
    }
    
    /**
     * Draws the story: the picture, then the current page of up to four centred lines, with the
     * line being typed cut at textChar. Each line is centred from its length: x = 120 - length * 7
     * + j * 14.
     */
    public final void drawStory(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.storyImage != null) {
            TextRenderer.drawImageClipped(graphics, this.storyImage, 0, 120, 0, 17);
        }
        if (this.storyText != null) {
            // itemCount is the line's place in its page of four and scrollTop is the page's first
            // line, reusing the list fields.
            this.itemCount = this.textLine % 4;
            this.scrollTop = this.textLine / 4 << 2;
            graphics.setColor(16777215);
            for (int i = 0; i <= this.itemCount; ++i) {
                if (i == this.itemCount) {
                    for (int j = 0; j <= this.textChar; ++j) {
                        TextRenderer.drawGlyph(graphics, this.storyText[this.scrollTop + i][j], -1, 120 - this.storyText[this.scrollTop + i].length * 7 + j * 14, 124 + i * 20);
                    }
                }
                else {
                    for (int k = 0; k < this.storyText[this.scrollTop + i].length; ++k) {
                        TextRenderer.drawGlyph(graphics, this.storyText[this.scrollTop + i][k], -1, 120 - this.storyText[this.scrollTop + i].length * 7 + k * 14, 124 + i * 20);
                    }
                }
            }
        }
        if (this.textPos > this.textTotal) {
            graphics.setColor(16777215);
            TextRenderer.drawRubyText(graphics, GameScreen.labelIds[8][4], -1, 1, 307, 0);
        }
    }
    
    /**
     * Advances the story by one step. While key 16 is held, progress jumps by four steps and one
     * glyph per call; otherwise one glyph appears whenever textPos reaches a multiple of 4. At the
     * end of a line it moves to the next one. At the end of a page or of the text it pauses for
     * one second, and after the last line it stops the story.
     */
    public final void advanceStory() {
        if (this.textPos > this.textTotal) {
            // With text, passing textTotal ends the scene at once; without text, it waits for key
            // 4112.
            if (this.storyText != null) {
                this.stopStory();
                return;
            }
            if (MainCanvas.consumeKey(4112)) {
                this.stopStory();
            }
        }
        else {
            if (MainCanvas.isKeyDown(16) && this.storyText != null) {
                this.textPos += this.textSpeed << 2;
                ++this.textChar;
            }
            else {
                this.textPos += this.textSpeed;
                if (this.textPos % 4 == 0) {
                    ++this.textChar;
                }
            }
            if (this.storyText != null && this.textChar >= this.storyText[this.textLine].length) {
                this.textChar = 0;
                ++this.textLine;
                if (this.textLine % 4 == 0 || this.textLine >= this.storyText.length) {
                    if (this.textLine >= this.storyText.length) {
                        this.stopStory();
                    }
                    try {
                        // Thread.sleep blocks the calling thread for the whole second.
                        Thread.sleep(1000L);
                    }
                    catch (Exception ex) {}
                }
            }
        }
    }
    
    /**
     * Clears the loading flag and drops the picture and the text.
     */
    private void stopStory() {
        GameScreen.loading = false;
        this.storyImage = null;
        this.storyText = null;
    }
    
    /**
     * Opens the standalone shop on row stockList of shopStock, paid according to currency, and
     * pauses GameCanvas. resetState sets state 10, so state stays there while subState drives the
     * shop.
     */
    public final void openShop(final int currency, final int stockList) {
        this.currency = currency;
        this.stockList = stockList;
        this.itemCount = GameData.shopStock[stockList].length;
        this.resetState();
        GameCanvas.paused = true;
        this.subState = 0;
    }
    
    /**
     * Handles one frame of the standalone shop: step 0 is a six-column grid, step 1 the purchase
     * dialog, and step 2 hands input to ShopMenu. Key 8192 on the grid unpauses GameCanvas.
     */
    public final void updateShop() {
        switch (this.subState) {
            case 0: {
                if (MainCanvas.consumeKey(8)) {
                    this.menuSel = ((--this.menuSel < 0) ? 0 : this.menuSel);
                    return;
                }
                if (MainCanvas.consumeKey(4)) {
                    // Moving down needs an item in the same column of the next row, as on the
                    // stock page, but with rows six wide.
                    if ((this.menuSel + 1) * 6 + this.subSel < this.itemCount) {
                        ++this.menuSel;
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(2)) {
                    // The column wraps from 0 to 5 when position menuSel * 6 + 5 is below
                    // itemCount - 1, and to 0 otherwise.
                    this.subSel = ((--this.subSel < 0) ? ((this.menuSel * 6 + 5 < this.itemCount - 1) ? 5 : 0) : this.subSel);
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    if (this.menuSel * 6 + this.subSel < this.itemCount - 1) {
                        this.subSel = ((++this.subSel > 5) ? 0 : this.subSel);
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(4112) && this.menuSel * 6 + this.subSel < this.itemCount) {
                    this.subState = 1;
                    this.subSel2 = 1;
                    // Unit price: itemStats column 2 times 20 for currency 0, or the plain value
                    // otherwise.
                    this.mode = GameData.itemStats[GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0]][GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1]][2] * ((this.currency == 0) ? 20 : 1);
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    GameCanvas.paused = false;
                    return;
                }
                break;
            }
            case 1: {
                if (GameCanvas.showPopup) {
                    if (MainCanvas.consumeKey(12304)) {
                        GameCanvas.showPopup = false;
                        switch (this.index) {
                            case 1: {
                                this.subState = 0;
                                ShopMenu.getInstance().openMenu(ShopMenu.initialCodes, 2, (byte)0);
                                GameCanvas.showEffects = true;
                                this.subState = 2;
                                return;
                            }
                            case 2: {
                                this.subState = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                if (MainCanvas.consumeKey(2)) {
                    this.subSel2 = ((--this.subSel2 <= 0) ? 100 : this.subSel2);
                    this.mode = this.subSel2 * GameData.itemStats[GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0]][GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1]][2] * ((this.currency == 0) ? 20 : 1);
                    return;
                }
                if (MainCanvas.consumeKey(1)) {
                    this.subSel2 = ((++this.subSel2 > 100) ? 1 : this.subSel2);
                    this.mode = this.subSel2 * GameData.itemStats[GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0]][GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1]][2] * ((this.currency == 0) ? 20 : 1);
                    return;
                }
                if (MainCanvas.consumeKey(4112)) {
                    // Currency 0 pays gold. Currency 1 pays with held items of category 5, id 4,
                    // counted by hasEnough and removed by consume. Both outcomes of currency 1 set
                    // index 2, so only a gold shortfall (index 1) leads to ShopMenu; other
                    // currencies do nothing on confirm.
                    switch (this.currency) {
                        case 0: {
                            if (GameState.gold < this.mode) {
                                TextTyper.getInstance().start(5, "金钱不足！".toCharArray());
                                this.index = 1;
                                return;
                            }
                            TextTyper.getInstance().start(5, "购买成功！".toCharArray());
                            GameState.getInstance();
                            GameState.addGold(-this.mode);
                            GameState.getInstance().addItem(GameData.createItem(GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0], GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1], this.subSel2));
                            break;
                        }
                        case 1: {
                            if (GameState.getInstance().hasEnough(5, 4, this.mode)) {
                                TextTyper.getInstance().start(5, "购买成功！".toCharArray());
                                GameState.getInstance().consume(5, 4, this.mode);
                                GameState.getInstance().addItem(GameData.createItem(GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0], GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1], this.subSel2));
                                break;
                            }
                            TextTyper.getInstance().start(5, "龙魂不足!".toCharArray());
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    this.index = 2;
                    return;
                }
                if (MainCanvas.consumeKey(8192)) {
                    this.subState = 0;
                    return;
                }
                break;
            }
            case 2: {
                if (!ShopMenu.getInstance().handleInput()) {
                    GameCanvas.showEffects = false;
                    GameCanvas.requestRedraw();
                    this.subState = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the standalone shop: step 0 is the 6 by 4 grid with details of the item under the
     * cursor, and step 1 is the purchase dialog with the quantity and the total.
     */
    public final void drawShop(final Graphics graphics) {
        switch (this.subState) {
            case 0: {
                this.drawBackground(graphics, 10);
                graphics.setColor(16711680);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[0][4], -1, 120, 17, 2);
                for (byte b = 0; b < 6; ++b) {
                    for (byte b2 = 0; b2 < 4; ++b2) {
                        GameScreen.uiSprites.drawFrame(graphics, 21, 44 + b * 30, 64 + b2 * 30);
                    }
                }
                for (byte b3 = 0; b3 < this.itemCount; ++b3) {
                    drawCell(graphics, GameData.shopStock[this.stockList][b3][0], GameData.shopStock[this.stockList][b3][1], 44 + b3 % 6 * 30, 64 + b3 / 6 * 30);
                }
                GameScreen.uiSprites.drawFrame(graphics, 24, 44 + this.subSel * 30, 64 + this.menuSel * 30);
                this.offsetX = GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0];
                this.offsetY = GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1];
                drawItemName(graphics, this.offsetX, this.offsetY, 43, 197, 0);
                TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][1], 110, 199, 1, 24);
                graphics.setColor(6965292);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[1][0], 1, 120, 197, 0);
                // Stock row 2 shows the plain price stat with its own label; other rows show it
                // times 20.
                if (this.stockList == 2) {
                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][14], 1, 143, 197, 0);
                }
                else {
                    TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][8], 1, 143, 197, 0);
                }
                if (this.stockList == 2) {
                    TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][2], 170, 199, 1, 20);
                }
                else {
                    TextRenderer.drawNumber(graphics, GameData.itemStats[this.offsetX][this.offsetY][2] * 20, 170, 199, 1, 20);
                }
                if (GameData.itemStats[this.offsetX][this.offsetY][4] != 2 || this.offsetX != 5) {
                    graphics.setColor(6965292);
                    for (int i = 0; i < GameData.itemStats[this.offsetX][this.offsetY][5]; ++i) {
                        this.tmp = GameData.itemStats[this.offsetX][this.offsetY][6 + (i << 1)];
                        TextRenderer.drawRubyText(graphics, GameScreen.labelIds[2][this.tmp], 1, 43 + i % 2 * 96, 211 + (i / 2 << 4), 0);
                        TextRenderer.drawNumber(graphics, GameData.getStatValue(this.tmp, GameData.itemStats[this.offsetX][this.offsetY][7 + (i << 1)], 0), 75 + i % 2 * 96, 213 + (i / 2 << 4), 1, 0);
                    }
                }
                else {
                    drawItemText(graphics, this.offsetX, GameData.itemStats[this.offsetX][this.offsetY][6], 58, 230, 0);
                }
                drawFooter(graphics);
                return;
            }
            case 1: {
                this.drawPanelFrame(graphics, 15, 56, 106, 128, 111);
                this.drawIconBox(graphics, 56, 106, 128, 111);
                graphics.setColor(6965292);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][7], 1, 120, 136, 3);
                drawItemName(graphics, GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][0], GameData.shopStock[this.stockList][this.menuSel * 6 + this.subSel][1], 120, 150, 3);
                graphics.setColor(6965292);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][3], 1, 82, 156, 0);
                TextRenderer.drawRubyText(graphics, GameScreen.labelIds[3][4], 1, 82, 172, 0);
                GameScreen.uiSprites.drawRegion(graphics, 62, 116, 156, 0);
                GameScreen.uiSprites.drawRegion(graphics, 62, 161, 156, 1);
                TextRenderer.drawNumber(graphics, this.subSel2, 144, 162, 1, 3);
                TextRenderer.drawNumber(graphics, this.mode, 154, 177, 1, 3);
                break;
            }
            default: {
                break;
            }
        }
    }
}
