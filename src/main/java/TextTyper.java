/*
 * Runs the game's popup text box as one shared instance. A start variant chooses a display mode
 * and text, then sets colours, line width and page size. paint, called once per frame, reveals one
 * more character while typing and draws the box for the current mode. advance, driven by a key,
 * first completes the current two-line page and then either moves on to the next page or closes
 * the popup through GameCanvas.showPopup. handleEvent looks up the table loaded by the constructor
 * to pick a portrait animation and a mode. showCaption and paintCaption form a separate timed
 * caption that runs through GameCanvas.showDialog.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextTyper {

    /**
     * Lazily creates the single instance. Its constructor loads recordTable the first time.
     */
    public static TextTyper getInstance() {
        if ( instance == null ) {
            instance = new TextTyper();
        }
        return instance;
    }

    /**
     * Called once per frame, it does the typing step first and then draws. The draw depends on
     * mode: -1, 0, 2 and 3 share one dialog panel, while the other modes show fixed layouts.
     */
    public final void paint( Graphics g ) {
        switch ( state ) {
            case 0: // UI_TYPING
                // A backslash, its colour code and the following character are revealed in one
                // frame and counted as one shown character, which matches how they are drawn
                // below.
                if ( text[ pos ] == '\\' ) {
                    pos += 2;
                }
                pos++;
                charsShown++;

                // A page holds pageSize characters (two lines). Typing stops at the page end or at
                // the end of the text.
                if ( charsShown % pageSize == 0 || pos == text.length ) {
                    state = UI_COMPLETE;
                }
                break;
            case 1: // UI_COMPLETE
                // Cycles 0..10. The continue arrow shows on values 6..10.
                blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
                break;
            default:
                break;
        }

        switch ( mode ) {
            // Case -1 falls through into case 0 and then into 2/3, so the portrait, the name tag
            // and the dialog panel are stacked.
            case -1:
                // Draw the animation loaded by handleEvent
                if ( GameScreen.animation != null ) {
                    switch ( GameScreen.animation.alignment ) {
                        case 0:
                            GameScreen.animation.setPosition( 0, 246 );
                            break;
                        case 1:
                            GameScreen.animation.setPosition( 240, 246 );
                            break;
                    }
                    GameScreen.animation.draw( g );
                    GameScreen.animation.tick();
                }
            // Draws the name tag from message when it is non-empty, again falling through to the
            // panel.
            case 0:
                if ( !message.equals( "" ) ) {
                    if ( GameScreen.animation != null ) {
                        switch ( GameScreen.animation.alignment ) {
                            case 0:
                                // With portrait alignment 0 the tag is flush with the right edge.
                                // For example, 3 characters 12 px wide give a 66-px frame at x
                                // 174, with the text centred at 202.
                                GameScreen.getInstance().drawPanelFrame( g, 12, ( 240 - message.length() * FontHolder.charWidth ) - 30, 221, message.length() * FontHolder.charWidth + 30, 25 );
                                TextRenderer.drawStringColored( g, message, 235 - ( ( message.length() * FontHolder.charWidth + 30 ) >> 1 ), 246 - 12 - FontHolder.baseOffset, 17, 16777215 );
                                break;
                            case 1:
                                GameScreen.getInstance().drawPanelFrame( g, 12, 0, 221, message.length() * FontHolder.charWidth + 30, 25 );
                                TextRenderer.drawStringColored( g, message, 5 + ( ( message.length() * FontHolder.charWidth + 20 ) >> 1 ), 246 - 12 - FontHolder.baseOffset, 17, 16777215 );
                                break;
                        }
                    } else {
                        GameScreen.getInstance().drawPanelFrame( g, 12, 0, 221, message.length() * FontHolder.charWidth + 30, 25 );
                        TextRenderer.drawStringColored( g, message, 5 + ( ( message.length() * FontHolder.charWidth + 20 ) >> 1 ), 246 - 12 - FontHolder.baseOffset, 17, 16777215 );
                    }
                }

            case 2:
            case 3:
                // Draw the dialog panel and the text typed so far
                GameScreen.getInstance().drawPanelFrame( g, 19, 0, 246, 240, 74 );
                // cursor counts only visible characters since lineStart, so colour codes take up
                // no space. Column is cursor % charsPerLine and row is cursor / charsPerLine, with
                // rows 25 px apart from y 267.
                int cursor = lineStart;

                g.setColor( color );
                for ( int i = lineStart; i < pos; ++i ) {
                    if ( text[ i ] == '\\' ) {
                        // The colour is kept in lastColor so that advance can carry it over to the
                        // next page.
                        lastColor = FontHolder.colorForCode( text[ i + 1 ], color );
                        g.setColor( lastColor );
                        i += 2;
                    }
                    g.drawChar( text[ i ], 15 + lineOffset + ( cursor - lineStart ) % charsPerLine * FontHolder.charWidth, 267 - FontHolder.baseOffset + ( cursor - lineStart ) / charsPerLine * 25, 20 );
                    ++cursor;
                }
                if ( state == 1 && blinkTimer > 5 ) {
                    g.setColor( 0x00FF00 );
                    g.fillTriangle( 120, 315, 115, 312, 125, 312 );
                }
                break;
            case 1:
                // Single centred line. The whole text is drawn at once, with no typing animation.
                GameScreen.getInstance().drawPanelFrame( g, 15, 32, 138, 176, 52 );
                g.setColor( color );
                for ( int i = 0; i < text.length; i++ ) {
                    if ( text[ i ] == '\\' ) {
                        lastColor = FontHolder.colorForCode( text[ i + 1 ], color );
                        g.setColor( lastColor );
                        i += 2;
                    }
                    g.drawChar( text[ i ], 120 - ( ( text.length * FontHolder.charWidth ) >> 1 ) + i * FontHolder.charWidth, 162 - FontHolder.baseOffset, 20 );
                }
                break;
            case 4:
                GameScreen.getInstance().drawPanelFrame( g, 15, 0, 123, 240, 72 );
                g.setColor( color );
                g.drawChars( text, 0, text.length, 120, 148 - FontHolder.baseOffset, 17 );
                g.drawChars( line2, 0, line2.length, 120, 172 - FontHolder.baseOffset, 17 );
                break;
            case 5:
                GameScreen.getInstance().drawPanelFrame( g, 15, 33, 131, 174, 56 );
                g.setColor( color );
                g.drawChars( text, 0, text.length, 120, 160 - FontHolder.baseOffset, 17 );
                break;
            case 6:
                GameScreen.getInstance().drawPanelFrame( g, 15, 33, 106, 174, 101 );
                g.setColor( color );
                // Wraps the whole text at charsPerLine, which start sets from a 160-pixel width
                // for this mode, using lineHeight rows.
                for ( short i = 0; i < text.length; i++ ) {
                    g.drawChar( text[ i ], 40 + lineOffset + ( i % charsPerLine ) * FontHolder.charWidth, 120 + i / charsPerLine * FontHolder.lineHeight, 20 );
                }
                break;
            case 7:
                GameScreen.getInstance().drawPanelFrame( g, 15, 0, 123, 240, 72 );
                g.setColor( color );
                g.drawChars( text, 0, text.length, 120, 148 - FontHolder.baseOffset, 17 );
                g.setColor( color2 );
                // Ruby glyphs are drawn in the current colour (palette -1), centred at x 120 and
                // raised 6 px.
                TextRenderer.drawRubyText( g, phonetics, -1, 120, 172, 2 );
                break;
            case 9:
                // Record box: lineStart holds the record id set by showRecord, and boxHeight comes
                // from its entry count.
                GameScreen.getInstance().drawPanelFrame( g, 15, 32, 160 - ( boxHeight >> 1 ) - 10, 176, boxHeight + 12 );
                g.setColor( 0xFFFFFF );
                g.drawString( "真可惜,未能获得:", 120, 160 - ( boxHeight >> 1 ) + 4, 17 );
                for ( byte i = 0; i < GameData.spawnTable[ lineStart ].length; i++ ) {
                    // Entries are laid out in two columns (x 85 or 173 by i & 1), with 13 px rows
                    // by i >> 1.
                    GameScreen.getInstance().drawEquip( g, GameData.spawnTable[ lineStart ][ i ][ 0 ], GameData.spawnTable[ lineStart ][ i ][ 1 ], 85 + ( 88 * ( i & 1 ) ), 160 - ( boxHeight >> 1 ) + 6 + FontHolder.lineHeight + ( i >> 1 ) * 13, GameData.spawnTable[ lineStart ][ i ][ 2 ], 0 );
                }
                break;
            case 10:
                GameScreen.getInstance().drawPanelFrame( g, 15, 0, 123, 240, 72 );
                g.setColor( color );
                g.drawChars( text, 0, text.length, 120, 148 - FontHolder.baseOffset, 17 );
                g.setColor( color2 );
                TextRenderer.drawRubyText( g, phonetics, -1, 120, 172, 2 );
                g.setColor( color );
                // Mode 10 adds the third line anchored HCENTER|TOP at (168, 163).
                g.drawChars( line3, 0, line3.length, 168, 163, 17 );
                break;
            default:

                break;
        }
    }

    /**
     * Reacts only when the key mask 0x1010 is consumed. The first press finishes the page; the
     * next press starts the following page or closes the popup at the end of the text.
     */
    public final void advance() {
        if ( MainCanvas.consumeKey( 0x1010 ) ) {
            switch ( state ) {
                case UI_TYPING:
                    do {
                        if ( text[ pos ] == '\\' ) {
                            // Inline color code: skip the two characters following the backslash
                            pos += 2;
                        }
                        ++pos;
                        ++charsShown;
                    } while ( charsShown % pageSize != 0 && pos != text.length );
                    state = 1;
                    break;

                case 1: // UI_COMPLETE
                    // After the final page the popup flag is cleared, but the state is still reset
                    // to typing below.
                    if ( pos == text.length ) {
                        GameCanvas.showPopup = false;
                    }
                    // The next page starts where this one stopped, and lastColor keeps any colour
                    // code still in effect.
                    lineStart = pos;
                    ++charCount;
                    color = lastColor;
                    state = 0; // UI_TYPING
                    break;

                default:
                    break;
            }
        }
        return;
    }

    /**
     * For a non-zero type, finds the first recordTable row whose columns 0 and 1 match type and
     * target. That row's column 2 names the animation file under /f/, and column 3 gives its
     * alignment. It returns -1, the mode that draws the portrait. With no match it returns 0. For
     * type 0, target picks mode 2, 3 or 1.
     */
    public static byte handleEvent( byte type, byte target, byte state ) {
        if ( type != 0 ) {
            for ( int i = 0; i < recordTable.length; i++ ) {
                if ( recordTable[ i ][ 0 ] == type && recordTable[ i ][ 1 ] == target ) {
                    // The animation is reloaded only when a different id is current. Otherwise
                    // only its sequence and alignment change.
                    if ( GameScreen.animation == null || GameScreen.animation.id != recordTable[ i ][ 2 ] ) {
                        GameScreen.animation = ImageLoader.load( "/f/" + recordTable[ i ][ 2 ] );
                        GameScreen.animation.id = (short) recordTable[ i ][ 2 ];
                    }
                    GameScreen.animation.setSequence( state );
                    GameScreen.animation.alignment = recordTable[ i ][ 3 ];
                    return -1;
                }
            }
            return 0;
        }

        switch ( target ) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
            default:
                break;
        }

        return 0;
    }

    /**
     * Modes 2 and 3 colour the text red and yellow, and other modes use white. message is not
     * cleared here, so a title set by the three-argument start keeps showing.
     */
    public final void start( int mode, char[] text ) {
        this.mode = (byte) mode;

        switch ( mode ) {
            case 2:
                color = 16711680;
                break;
            case 3:
                color = 16776960;
                break;
            case 6:
                color = 0xFFFFFF;
                this.text = text;
                // Mode 6 starts complete, with no typing, and uses a 160-pixel line. It returns
                // before lastColor and lineStart are reset.
                state = 1;
                charCount = 0;
                pos = 0;
                blinkTimer = 0;
                charsShown = 0;
                charsPerLine = 160 / FontHolder.charWidth;
                lineOffset = ( 160 - FontHolder.charWidth * charsPerLine ) >> 1;
                pageSize = charsPerLine << 1;
                GameCanvas.showPopup = true;
                return;
            default:
                color = 0xFFFFFF;
                break;
        }
        this.text = text;
        lastColor = color;
        charsShown = 0;
        charCount = 0;
        pos = 0;
        lineStart = 0;
        state = 0;
        blinkTimer = 0;
        // Lines are 210 px wide. With charWidth 12 this gives 17 characters, a centring offset of
        // 3 and a 34-character page.
        charsPerLine = 210 / FontHolder.charWidth;
        lineOffset = ( 210 - FontHolder.charWidth * charsPerLine ) >> 1;
        pageSize = charsPerLine << 1;
        GameCanvas.showPopup = true;
    }

    /**
     * Opens the record box for spawnTable[id]. state 1 means nothing is typed.
     */
    public final void showRecord( int id ) {
        mode = 9;
        state = 1;
        // Two entries per 14-pixel row, rounded up. For example, 3 entries with lineHeight 16 give
        // 16 + 22 + 28 = 66.
        boxHeight = FontHolder.lineHeight + 22 + ( ( GameData.spawnTable[ id ].length + 1 ) >> 1 ) * 14;
        lineStart = id;
        GameCanvas.showPopup = true;
    }

    public final void start( int mode, char[] text, String title ) {

        message = title;
        start( mode, text );
    }

    /**
     * Mode 7 draws kanji and furigana whole in paint, with furigana in color2 (red).
     */
    public final void startRuby( char[] kanji, short[] furigana, int mode ) {
        charCount = 0;
        pos = 0;
        state = UI_TYPING;
        blinkTimer = 0;
        text = kanji;
        phonetics = furigana;
        color = lastColor = 0xFFFFFF;
        color2 = 16711680;
        charsPerLine = 210 / FontHolder.charWidth;
        pageSize = charsPerLine << 1;
        this.mode = 7;
        GameCanvas.showPopup = true;
    }

    public final void startRubyWithLine( char[] kanji, short[] furigana, char[] secondLine, int mode ) {
        charCount = 0;
        pos = 0;
        state = UI_TYPING;
        blinkTimer = 0;
        text = kanji;
        phonetics = furigana;
        line3 = secondLine;
        color2 = color = lastColor = 0xFFFFFF;
        // The int mode argument becomes the ruby colour.
        color2 = mode;
        charsPerLine = 210 / FontHolder.charWidth;
        pageSize = charsPerLine << 1;
        this.mode = 10;
        GameCanvas.showPopup = true;
    }

    /**
     * Mode 4 shows two fixed centred lines.
     */
    public final void startTwoLines( char[] line1, char[] line2 ) {
        charCount = 0;
        pos = 0;
        state = UI_TYPING;
        blinkTimer = 0;
        text = line1;
        this.line2 = line2;
        color = 0xFFFFFF;
        charsPerLine = 210 / FontHolder.charWidth;
        pageSize = charsPerLine << 1;
        mode = 4;
        GameCanvas.showPopup = true;
    }

    /**
     * The caption stays for duration calls of paintCaption.
     */
    public final void showCaption( String text, int duration ) {
        captionColor = 0xFFFFFF;
        caption = text;
        captionTimer = duration;
        GameCanvas.showDialog = true;
    }

    public final void paintCaption( Graphics g ) {
        GameScreen.getInstance().drawPanelFrame( g, 15, 120 - ( FontHolder.charWidth << 2 ), 10, FontHolder.charWidth << 3, 30 );
        g.setColor( captionColor );
        g.drawString( caption, 120, 25 - FontHolder.baseOffset, 17 );
        // Counts down once per paint. The caption is hidden when the count reaches zero, or at
        // once if duration was 0 or less.
        --captionTimer;

        if ( captionTimer <= 0 ) {
            captionTimer = 0;
            GameCanvas.showDialog = false;
        }
    }

    /**
     * Fills the static recordTable only once. If reading fails it stays null.
     */
    private TextTyper() {

        if ( recordTable == null ) {
            DataInputStream inStream = new DataInputStream( getClass().getResourceAsStream( "/s/nh.hy" ) );
            try {
                recordTable = MathUtil.readBytes( inStream );
                inStream.close();
            } catch ( IOException e ) {
                return;
            }
        }
    }

    private static TextTyper instance;

    private final static int UI_TYPING = 0;
    private final static int UI_COMPLETE = 1;
    private char[] text;
    private char[] line2;
    private char[] line3;
    private short[] phonetics;
    private String caption;

    /**
     * charCount goes up once per page turn and is reset by the start methods.
     */
    private int charCount;
    private int pos;
    /**
     * Characters per page, which the start methods set to two lines.
     */
    private int pageSize;
    private int charsPerLine;
    /**
     * Pixels that centre the used line width inside the panel.
     */
    private int lineOffset;
    private int state = 0;
    private int blinkTimer = 0;
    private int color = 16777215;
    private int color2 = 16777215;
    private int lastColor = 16777215;
    private int charsShown;
    /**
     * Index in text where the current page starts. In mode 9 it holds the record id instead.
     */
    private int lineStart;
    private int boxHeight;

    /**
     * Rows are read by handleEvent as [type, target, animation id, alignment].
     */
    public static byte[][] recordTable;
    private byte mode = 0;
    private String message = "";

    private int captionColor;
    private int captionTimer = 0;

}
