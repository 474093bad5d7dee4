// KeyQuestLog: the ending scene that script opcode 17 switches to; a key leads back to the title (QuestLog).
import javax.microedition.lcdui.Graphics;

/**
 * An ending scene that draws a fixed line on black and, after 25 frames, a blinking prompt. A key
 * press after that point returns to QuestLog. The timer restarts each time the scene is opened.
 */
public final class KeyQuestLog implements Scene {
    private static KeyQuestLog instance;
    private int timer;

    private KeyQuestLog() {
    }

    public static KeyQuestLog getInstance() {
        if (instance == null) {
            instance = new KeyQuestLog();
        }
        return instance;
    }

    public final void initOverlay() {
        this.timer = 0;
        MainCanvas.keyState = 0;
    }

    public final void update() {
        ++this.timer;
        // The 25-frame wait ignores keys pressed as the scene opens. Mask 12304 is 16|4096|8192,
        // the fire bit and the two bits keyBit gives codes -6 and -7.
        if (this.timer > 25 && MainCanvas.consumeKey(12304)) {
            MainCanvas.getInstance().setNextScene(QuestLog.getInstance());
        }
    }

    public final void render(Graphics g) {
        TextRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
        TextRenderer.drawStringColored(g, "\u5168\u5267\u7ec8", 120, 150 - FontHolder.baseOffset, 17, 16439945);
        // frameCount & 8 switches every 8 frames, so the prompt shows for 8 frames and hides for
        // 8.
        if (this.timer > 25 && (MainCanvas.frameCount & 0x8) == 0) {
            TextRenderer.drawStringColored(g, "\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 280 - FontHolder.baseOffset, 17, 16777215);
        }
    }

    public final void release() {
    }
}
