// QuestLog: the title scene (start a new game or continue from a save slot, key help, exit); its glyph labels come from /d/t.hy.
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The title scene is a small state machine: update moves between states on key presses and render
 * draws whichever panel the current state names. The same sel field is reused by every state, so
 * each transition sets sel to the value the next state expects.
 */
public final class QuestLog implements Scene {
    public static String[] entries; // the key help lines, GameScreen.helpText
    public static short[][] headers; // 0 start, 1 help, 2 exit, 3 game title, 4 help title
    private static QuestLog instance;
    private int state; // 0 title menu, 1 new game / continue, 2 save slot, 3 overwrite yes/no, 4 key list
    /**
     * Highlighted choice. It is 0..2 in state 0 and 0..1 in states 1 to 3. In state 4 it is the
     * first key-help line shown.
     */
    private int sel;
    /**
     * True when the first choice (sel 0) was taken in state 1; it decides whether the slot picker
     * starts a fresh game or loads one.
     */
    private boolean newGame;
    /**
     * Chosen save slot, 0 or 1, indexing GameData.slotInfo. start also uses it to pick the save
     * name.
     */
    private int slot;

    private QuestLog() {
    }

    public static Scene getInstance() {
        if (QuestLog.instance == null) {
            QuestLog.instance = new QuestLog();
        }
        return QuestLog.instance;
    }

    /**
     * Called each time the title is entered. The help lines are refetched every time, but the
     * glyph table is read from the resource only once and then kept in the static field for later
     * visits.
     */
    public final void initOverlay() {
        QuestLog.entries = GameScreen.getInstance().helpText;
        if (QuestLog.headers == null) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/d/t.hy"));
            try {
                QuestLog.headers = MathUtil.readTable(dataInputStream);
                dataInputStream.close();
            }
            catch (IOException ex) {}
        }
        this.state = 0;
        this.sel = 0;
        // The menu starts in state 0 with the first entry highlighted and no pending keys in
        // MainCanvas.keyState.
        MainCanvas.keyState = 0;
    }

    public final void update() {
        switch (this.state) {
            case 0: {
                if (MainCanvas.consumeKey(8)) {
                    // Adding 2 modulo 3 steps back one with wrap-around: 0 goes to 2, and 2 goes
                    // to 1.
                    this.sel = (this.sel + 2) % 3;
                }
                else if (MainCanvas.consumeKey(4)) {
                    // Steps forward with wrap-around: 2 goes back to 0.
                    this.sel = (this.sel + 1) % 3;
                }
                else if (MainCanvas.consumeKey(4112)) {
                    // Entry 0 opens the new/continue choice, entry 1 the key list, and any other
                    // entry ends the MIDlet.
                    switch (this.sel) {
                        case 0: {
                            this.state = 1;
                            this.sel = 0;
                            break;
                        }
                        case 1: {
                            this.state = 4;
                            this.sel = 0;
                            break;
                        }
                        default: {
                            Midlet.midlet.notifyDestroyed();
                            break;
                        }
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 3: {
                // These states have exactly two choices, so either key of the mask flips sel
                // between 0 and 1.
                if (MainCanvas.consumeKey(8 | 4)) {
                    this.sel = 1 - this.sel;
                }
                else if (MainCanvas.consumeKey(8192)) {
                    // Back goes one state up: 1 to the menu, 2 to 1, 3 to 2. Leaving state 3
                    // re-highlights the slot that was being asked about; the other cases highlight
                    // choice 0.
                    this.sel = (this.state == 3) ? this.slot : 0;
                    this.state = (this.state == 1) ? 0 : (this.state - 1);
                }
                else if (MainCanvas.consumeKey(4112)) {
                    if (this.state == 1) {
                        this.newGame = (this.sel == 0);
                        this.state = 2;
                        this.sel = 0;
                    }
                    else if (this.state == 2) {
                        this.slot = this.sel;
                        // A slot whose first info value is 0 is empty. Confirming an empty slot
                        // starts a new game but does nothing when continuing. A used slot asks
                        // before being overwritten by a new game, with sel 1 highlighted, and is
                        // loaded directly when continuing.
                        if (GameData.slotInfo[this.slot][0] == 0) {
                            if (this.newGame) {
                                this.start();
                            }
                        }
                        else if (this.newGame) {
                            this.state = 3;
                            this.sel = 1;
                        }
                        else {
                            this.start();
                        }
                    }
                    else if (this.sel == 0) {
                        this.start();
                    }
                    else {
                        this.state = 2;
                        this.sel = this.slot;
                    }
                }
                break;
            }
            default: {
                if (MainCanvas.consumeKey(8)) {
                    if (this.sel > 0) {
                        --this.sel;
                    }
                }
                else if (MainCanvas.consumeKey(4)) {
                    // sel is the top visible line and stops at length minus 5. With 12 lines it
                    // stops at 7, so the last five stay on screen; with 5 or fewer lines it never
                    // moves.
                    if (this.sel < QuestLog.entries.length - 5) {
                        ++this.sel;
                    }
                }
                else if (MainCanvas.consumeKey(8192 | 4112)) {
                    // Returning highlights entry 1, the help entry that opened this list.
                    this.state = 0;
                    this.sel = 1;
                }
                break;
            }
        }
    }

    /**
     * A fresh GameState is made first. The slot is recorded for later saves, a continued game then
     * loads "s21" for slot 0 or "s22" for slot 1, and finally the game scene is queued.
     */
    private void start() {
        GameState.createInstance();
        GameData.saveSlot = this.slot;
        if (!this.newGame) {
            GameData.getInstance().load((this.slot == 0) ? "s21" : "s22");
        }
        MainCanvas.getInstance().setNextScene(GameCanvas.getInstance());
    }

    public final void render(final Graphics graphics) {
        // Clears the whole 240x320 screen to black, then draws header row 3 centred at x 120.
        TextRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
        TextRenderer.drawRubyText(graphics, QuestLog.headers[3], 0, 120, 60, 2);
        switch (this.state) {
            case 0: {
                for (byte b = 0; b < 3; ++b) {
                    // The three entries are stacked 30 pixels apart from y 150. The selected one
                    // gets frame style 6 and the lighter colour, and its label sits 12 pixels
                    // below the frame top.
                    GameScreen.getInstance().drawPanelFrame(graphics, (b == this.sel) ? 6 : 7, 80, 150 + b * 30, 80, 22);
                    graphics.setColor((b == this.sel) ? 16705972 : 10385735);
                    TextRenderer.drawRubyText(graphics, QuestLog.headers[b], -1, 120, 162 + b * 30, 2);
                }
                break;
            }
            case 1: {
                // The panel argument depends on the state: 1 for state 1, 0 for the slot picker,
                // and 2 for the overwrite question.
                GameScreen.getInstance().drawTabPanel(graphics, 1, this.sel);
                break;
            }
            case 2: {
                GameScreen.getInstance().drawTabPanel(graphics, 0, this.sel);
                break;
            }
            case 3: {
                GameScreen.getInstance().drawTabPanel(graphics, 2, this.sel);
                break;
            }
            default: {
                GameScreen.getInstance().drawKeyList(graphics, this.sel);
                break;
            }
        }
    }

    /**
     * Nothing is freed, so the statically held tables stay loaded for the next visit.
     */
    public final void release() {
    }
}
