// FontHolder: the text font and the sizes the drawing code lays text out with.
import javax.microedition.lcdui.Font;

public final class FontHolder {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Measured on one fixed character, so layout uses a single width for every character.
     */
    public static int charWidth = font.charWidth('\u4e2d');
    public static int lineHeight = font.getHeight();
    /**
     * Half the line height. It is subtracted from a y so that text drawn with a TOP anchor is
     * centred on that y, as KeyQuestLog does.
     */
    public static int baseOffset = lineHeight >> 1;
    public static int fontAscent = font.getBaselinePosition();

    // colour for the text escape '\\' + code: 1 red, 2 green, 3 yellow, 4 blue, 5 white; others keep current
    public static int colorForCode(char code, int current) {
        switch (code) {
            case '1':
                return 0xFF0000;
            case '2':
                return 0x00FF00;
            case '3':
                return 0xFFFF00;
            case '4':
                return 0x00BFFF;
            case '5':
                return 0xFFFFFF;
            default:
                return current;
        }
    }
}
