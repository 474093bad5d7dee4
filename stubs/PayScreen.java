// PayScreen: plain stand-in for the SMS billing SDK's pay screen; it sends nothing and answers unpaid (ShopMenu state 4) unless a test has set PayScreen.paid.
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PayScreen extends Canvas {
    // set only by tests; no key, setting or file sets it
    public static boolean paid = false;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private String name = "";
    private int price;
    private int fg;
    private int bg;
    private final Vector lines = new Vector();

    public PayScreen() {
        setFullScreenMode(true);
    }

    public void paySms(boolean flag, byte id, String name, String details, int price, int fg, int bg,
            char lineBreak, String code, String x, boolean y, String number) {
        this.name = name;
        this.price = price;
        this.fg = fg;
        this.bg = bg;
        lines.removeAllElements();
        int start = 0;
        int w = 0;
        for (int i = 0; i < details.length(); i++) {
            char c = details.charAt(i);
            if (c == lineBreak) {
                lines.addElement(details.substring(start, i));
                start = i + 1;
                w = 0;
            } else if (w + font.charWidth(c) > 220) {
                lines.addElement(details.substring(start, i));
                start = i;
                w = font.charWidth(c);
            } else {
                w += font.charWidth(c);
            }
        }
        lines.addElement(details.substring(start));
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(bg);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(fg);
        int h = font.getHeight() + 4;
        g.drawString(name, 120, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u8d44\u8d39: " + price + "\u5143", 120, 10 + h, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 10, 20 + (i + 2) * h, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 314, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // any key: back to the game, unpaid (state 4, "send failed") unless a test set paid (state 5)
    protected void keyPressed(int keyCode) {
        ShopMenu.getInstance().setMenuState(paid ? 5 : 4);
        Display.getDisplay(Midlet.midlet).setCurrent(MainCanvas.getInstance());
    }
}
