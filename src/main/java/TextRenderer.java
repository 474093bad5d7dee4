/*
 * Draws bitmap digit strips, sprite-strip cells, 11×11 bitmap glyphs, outlined and coloured
 * strings, clipped image regions and a small progress bar onto a MIDP Graphics for a 240×320
 * screen. Digits and cells are cut from GameData.images by clipping to one cell and shifting the
 * whole strip image, using the sizes in metrics. Glyph bitmaps come from fontData, which the
 * static initializer loads once. The clip rectangle stored by setClipEnabled and setClipRect is
 * shared by drawImageRegion and drawClippedImage. Methods that set the clip reset it before
 * returning, either to the screen or to a 30000-pixel area.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

    /**
     * Draws two fixed green (0x00FF00) labels just above the bottom edge. Anchor 20 is TOP|LEFT at
     * x 0 and anchor 24 is TOP|RIGHT at x 240, so the labels sit in the two bottom corners.
     */
    public static void drawConfirmButtons( Graphics g ) {
        drawStringColored( g, "\u662f", 0, 314 - FontHolder.lineHeight, 20, 65280 );
        drawStringColored( g, "\u5426", 240, 314 - FontHolder.lineHeight, 24, 65280 );
    }

    /**
     * Draws the whole image with the given anchor, clipped to the screen. The clip is then widened
     * to 30000×30000 so later drawing is not cut to the screen.
     */
    public static void drawImageClipped( Graphics g, Image image, int reserved, int x, int y, int anchor ) {
        g.setClip( 0, 0, 240, 320 );
        int transform = 0;

        if ( transform == 0 ) {
            g.drawImage( image, x, y, anchor );
        } else {
            g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), mapTransform( transform ), x, y, anchor );
        }
        g.setClip( 0, 0, 30000, 30000 );
    }

    /**
     * Converts the game's transform codes 1..7 into javax.microedition.lcdui.game.Sprite transform
     * constants for drawRegion. For example, 1 gives TRANS_MIRROR (2) and 4 gives TRANS_ROT90 (5).
     * Codes 4..7 map to 90° or 270° turns, which swap width and height. Any other code gives
     * TRANS_NONE (0).
     */
    private static final int mapTransform( int transform ) {
        switch ( transform ) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 4;
            case 7:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Draws the width×height area at (srcX, srcY) of the image at (x, y). When the stored clip is
     * enabled, it replaces the current clip rather than narrowing it. Empty or negative sizes draw
     * nothing and leave the clip untouched.
     */
    public static void drawImageRegion( Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y ) {
        if ( width <= 0 || height <= 0 ) {
            return;
        }
        if ( clipEnabled ) {
            g.setClip( clipX, clipY, clipW, clipH );
        }

        if ( transform == 0 ) {
            g.clipRect( x, y, width, height );
            // The clip is cut to the destination rectangle and the whole image is shifted so that
            // the source corner lands on (x, y). For example, srcX 16 and x 100 draw the image at
            // 84.
            g.drawImage( image, x - srcX, y - srcY, 0 );
        } else {
            g.drawRegion( image, srcX, srcY, width, height, mapTransform( transform ), x, y, 0 );
        }
        g.setClip( 0, 0, 30000, 30000 );
    }

    public static void setClipEnabled( boolean enabled ) {
        clipEnabled = enabled;
    }

    public static void setClipRect( int x, int y, int width, int height ) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    /**
     * Works like drawImageRegion, except that it starts from the full screen and intersects it
     * with the stored clip, so the result never leaves the 240×320 area.
     */
    public static void drawClippedImage( Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y ) {
        if ( width <= 0 || height <= 0 ) {
            return;
        }
        g.setClip( 0, 0, 240, 320 );
        if ( clipEnabled ) {
            g.clipRect( clipX, clipY, clipW, clipH );
        }

        if ( transform == 0 ) {
            g.clipRect( x, y, width, height );
            g.drawImage( image, x - srcX, y - srcY, 0 );
        } else {
            // Rotated transforms swap the clip's width and height
            if ( transform < 4 ) {
                g.clipRect( x, y, width, height );
            } else {
                g.clipRect( x, y, height, width );
            }

            g.drawRegion( image, srcX, srcY, width, height, mapTransform( transform ), x, y, 0 );
        }
        g.setClip( 0, 0, 30000, 30000 );
    }

    // Always draws with the metrics and image of set 1; type is not used
    public static void drawAligned( Graphics g, int index, int x, int y, int type, int alignment ) {
        // Alignment values are Graphics anchor bit sums. For example, 3 is HCENTER|VCENTER, 33 is
        // HCENTER|BOTTOM and 40 is RIGHT|BOTTOM. Offsets use the set's advance (7) and height (8).
        // With 33 and (100, 50), the cell's top-left moves to (97, 42).
        switch ( alignment ) {
            case 3:
                x -= metrics[ 1 ][ ENTRY_ADVANCE ] >> 1;
                y -= metrics[ 1 ][ ENTRY_HEIGHT ] >> 1;
                break;
            case 6:
                y -= metrics[ 1 ][ ENTRY_HEIGHT ] >> 1;
                break;
            case 10:
                x -= metrics[ 1 ][ ENTRY_ADVANCE ];
                y -= metrics[ 1 ][ ENTRY_HEIGHT ] >> 1;
                break;
            case 17:
                x -= metrics[ 1 ][ ENTRY_ADVANCE ] >> 1;
                break;
            case 24:
                x -= metrics[ 1 ][ ENTRY_ADVANCE ];
                break;
            case 33:
                x -= metrics[ 1 ][ ENTRY_ADVANCE ] >> 1;
                y -= metrics[ 1 ][ ENTRY_HEIGHT ];
                break;
            case 36:
                y -= metrics[ 1 ][ ENTRY_HEIGHT ];
                break;
            case 40:
                x -= metrics[ 1 ][ ENTRY_ADVANCE ];
                y -= metrics[ 1 ][ ENTRY_HEIGHT ];
                break;
            default:
                break;
        }
        int anchor = 20;
        g.setClip( x, y, metrics[ 1 ][ 0 ], metrics[ 1 ][ 1 ] );
        // Cell index+10 of strip image 1 is shown by shifting the strip left by that many 6-pixel
        // cells while the clip exposes one cell. Index 0 shifts it by 60.
        g.drawImage( GameData.images[ 1 ], x - ( index + 10 ) * metrics[ 1 ][ 0 ], y, anchor );
        g.setClip( 0, 0, 240, 320 );
    }

    /**
     * Draws a non-negative value as digits from the strip GameData.images[type], with cell sizes
     * taken from metrics[type]. A value of 0 still draws one "0", because the loops are do-while.
     * The clip ends at the full screen.
     */
    public static void drawNumber( Graphics g, int value, int x, int y, int type, int alignment ) {
        remaining = value;

        // This first pass counts the digits in remaining and moves x to the right edge of the
        // number. Left anchors (0, 20, 6, 36) add one advance per digit; centred ones add half an
        // advance. Right anchors (10, 40, and 24 through default) keep x unchanged.
        switch ( alignment ) {
            case 0:
            case 20:
                do {
                    x += metrics[ type ][ ENTRY_ADVANCE ];
                } while ( ( remaining /= 10 ) != 0 );
                break;
            case 3:
                do {
                    x += metrics[ type ][ ENTRY_ADVANCE ] >> 1;
                } while ( ( remaining /= 10 ) != 0 );
                y -= metrics[ type ][ ENTRY_HEIGHT ] >> 1;
                break;
            case 6:
                do {
                    x += metrics[ type ][ ENTRY_ADVANCE ];
                } while ( ( remaining /= 10 ) != 0 );
                y -= metrics[ type ][ ENTRY_HEIGHT ] >> 1;
                break;
            case 10:
                y -= metrics[ type ][ ENTRY_HEIGHT ] >> 1;
                break;
            case 17:
                do {
                    x += metrics[ type ][ ENTRY_ADVANCE ] >> 1;
                } while ( ( remaining /= 10 ) != 0 );
                break;
            case 33:
                do {
                    x += metrics[ type ][ ENTRY_ADVANCE ] >> 1;
                } while ( ( remaining /= 10 ) != 0 );
                y -= metrics[ type ][ ENTRY_HEIGHT ];
                break;
            case 36:
                do {
                    x += metrics[ type ][ ENTRY_ADVANCE ];
                } while ( ( remaining /= 10 ) != 0 );
                y -= metrics[ type ][ ENTRY_HEIGHT ];
                break;
            case 40:
                y -= metrics[ type ][ ENTRY_HEIGHT ];
                break;
            default:
                break;
        }

        // Digits are drawn from the least significant one, moving left. With value 305, type 1 and
        // alignment 20 at x 10, the first pass gives x 31. The digits then land at 24 (5), 17 (0)
        // and 10 (3). Digit d is shown by shifting the strip by d×cell width.
        do {
            x -= metrics[ type ][ ENTRY_ADVANCE ];
            g.setClip( x, y, metrics[ type ][ 0 ], metrics[ type ][ 1 ] );
            g.drawImage( GameData.images[ type ], x - ( value % 10 ) * metrics[ type ][ 0 ], y, 20 );
        } while ( ( value /= 10 ) != 0 );
        g.setClip( 0, 0, 240, 320 );
    }

    /**
     * The baseX argument is passed on as the y coordinate. It draws a centred cell of set 1 at x,
     * the left value right-aligned ending 3 px left of x, and the right value left-aligned from 3
     * px right of x. Mode 2 adds cell 14 of the strip 20 px to the right.
     */
    public static void drawScoreLine( Graphics g, int left, int right, int x, int baseX, int mode ) {
        drawAligned( g, 0, x, baseX, 1, 33 );
        drawNumber( g, left, x - 3, baseX, 1, 40 );
        drawNumber( g, right, x + 3, baseX, 1, 36 );
        if ( mode == 2 ) {
            drawAligned( g, 4, x + 20, baseX, 1, 33 );
        }
    }

    public static void fillRectColor( Graphics g, int color, int offsetX, int offsetY, int width, int height ) {
        g.setColor( color );
        g.fillRect( offsetX, offsetY, width, height );
    }

    public static void drawStringColored( Graphics g, String text, int baseX, int y, int anchor, int color ) {
        g.setColor( color );
        g.drawString( text, baseX, y, anchor );
    }

    /**
     * Types 0, 1 and 2 draw x as a number with metric set 3, 0 or 4, anchored HCENTER|BOTTOM at
     * (baseX, y). Type 3 shows a 40×21 image area when x is 0 and a blue text label otherwise.
     * Other types draw nothing.
     */
    public static void drawIcon( Graphics g, int type, int x, int baseX, int y ) {
        switch ( type ) {
            case 0:
                drawNumber( g, x, baseX, y, 3, 33 );
                return;
            case 1:
                drawNumber( g, x, baseX, y, 0, 33 );
                return;
            case 2:
                drawNumber( g, x, baseX, y, 4, 33 );
                return;
            case 3:
                switch ( x ) {
                    case 0:
                        drawClippedImage( g, GameData.images[ 0 ], 190, 0, 40, 21, 0, baseX - 20, y - 20 );
                        return;
                    default:
                        g.setColor( 255 );
                        // Anchor 65 is HCENTER|BASELINE.
                        g.drawString( "其他状态", baseX, y, 65 );
                        return;
                }
            default:
                break;
        }
        return;
    }

    /**
     * Only g and text are used. The string is drawn centred on (120, 316) at the baseline.
     */
    public static void drawOutlinedText( Graphics g, String text, int baseY, int x, int y, int color, int shadowColor ) {
        g.setFont( FontHolder.font );
        // Eight white copies are drawn, one at each of the neighbouring one-pixel offsets around
        // (120, 316). The red copy drawn last sits in the middle and leaves a one-pixel white
        // outline.
        g.setColor( 0xFFFFFF );
        g.drawString( text, 120, 315, 65 );
        g.drawString( text, 119, 316, 65 );
        g.drawString( text, 119, 315, 65 );
        g.drawString( text, 119, 317, 65 );
        g.drawString( text, 121, 315, 65 );
        g.drawString( text, 120, 317, 65 );
        g.drawString( text, 121, 316, 65 );
        g.drawString( text, 121, 317, 65 );
        g.setColor( 0x0FF0000 );
        g.drawString( text, 120, 316, 65 );
    }

    /**
     * Plots an 11×11 glyph one pixel at a time, using one-pixel drawLine calls. A paletteIndex of
     * -1 keeps the caller's colour; any other value gives each row its own colour from
     * palette[paletteIndex].
     */
    public static void drawGlyph( Graphics g, int id, int paletteIndex, int baseX, int y ) {
        // Glyph bitmaps are 18 bytes apart. Rows are packed in pairs into 3 bytes.
        glyphPos = id * 18;
        for ( int row = 0; row < 11; row++ ) {
            if ( paletteIndex != -1 ) {
                g.setColor( palette[ paletteIndex ][ row ] );
            }
            // An even row takes 8 pixels from one byte and 3 from the top bits of the next byte.
            // glyphPos advances only once, because the low 4 bits of that shared byte start the
            // odd row. The odd row then takes 7 more pixels from the following byte.
            if ( ( row & 1 ) == 0 ) {
                for ( int bit = 0; bit < 8; bit++ ) {
                    // 1 << 7 - bit parses as 1 << (7 - bit), so the most significant bit is the
                    // leftmost pixel.
                    if ( ( fontData[ glyphPos ] & 1 << 7 - bit ) != 0 ) {
                        px = baseX + bit;
                        py = y + row;
                        g.drawLine( px, py, px, py );
                    }
                }
                glyphPos++;
                for ( int bit = 0; bit < 3; bit++ ) {
                    if ( ( fontData[ glyphPos ] & 1 << 7 - bit ) != 0 ) {
                        px = baseX + bit + 8;
                        py = y + row;
                        g.drawLine( px, py, px, py );
                    }
                }
            } else {
                for ( int bit = 0; bit < 4; bit++ ) {
                    if ( ( fontData[ glyphPos ] & 1 << 3 - bit ) != 0 ) {
                        px = baseX + bit;
                        py = y + row;
                        g.drawLine( px, py, px, py );
                    }
                }
                glyphPos++;
                for ( int bit = 0; bit < 7; bit++ ) {
                    if ( ( fontData[ glyphPos ] & 1 << 7 - bit ) != 0 ) {
                        px = baseX + bit + 4;
                        py = y + row;
                        g.drawLine( px, py, px, py );
                    }
                }
                glyphPos++;
            }
        }
    }

    /**
     * Draws a row of glyphs 12 px apart: 11 px wide plus a one-pixel gap. color is passed as the
     * palette index.
     */
    public static void drawRubyText( Graphics g, short[] ids, int color, int baseX, int y, int alignment ) {
        switch ( alignment ) {
            // Case 2 centres the row on baseX, using half of the 12-pixel advance per glyph, and
            // falls through to case 1's 6-pixel raise. For example, 4 glyphs at 120 start at 96.
            // Case 3 centres the row and raises it 12 px.
            case 2:
                baseX -= ids.length * 6;
            case 1:
                y -= 6;
                break;
            case 3:
                baseX -= ids.length * 6;
                y -= 12;
                break;
            default:
                break;
        }
        for ( int i = 0; i < ids.length; i++ ) {
            drawGlyph( g, ids[ i ], color, baseX, y );
            baseX += 12;
        }
    }

    /**
     * x and y are world coordinates and are turned into screen coordinates by subtracting the
     * camera. The result is a black outline, a grey 24×2 track, and a two-row coloured fill of
     * current×24/total pixels. total must be non-zero, because of the integer division. For
     * example, 5 of 10 fills 12 px.
     */
    public static void drawProgressBar( Graphics g, int current, int total, int x, int y ) {
        g.setClip( 0, 0, 240, 320 );
        g.setColor( 0 );
        g.drawRect( x - GameCanvas.cameraX - 13, y - GameCanvas.cameraY - 2, 25, 3 );
        g.setColor( 4473924 );
        int width = 24;
        int height = 2;
        g.fillRect( x - GameCanvas.cameraX - 12, y - GameCanvas.cameraY - 1, width, height );
        g.setColor( 15874591 );
        g.fillRect( x - GameCanvas.cameraX - 12, y - GameCanvas.cameraY - 1, current * 24 / total, 1 );
        g.setColor( 10299161 );
        g.fillRect( x - GameCanvas.cameraX - 12, y - GameCanvas.cameraY, current * 24 / total, 1 );
        g.setClip( 0, 0, 30000, 30000 );
    }

    private static boolean clipEnabled = false;
    private static int clipX, clipY, clipW, clipH;
    /**
     * There is one row per strip image index: cell width (used for clip and strip offset), cell
     * height, then advance between digits.
     */
    private static final byte[][] metrics = { { 19, 21, 20 }, { 6, 8, 7 }, { 6, 7, 5 }, { 17, 16, 16 }, { 8, 12, 9 }, { 5, 7, 4 }, { 24, 31, 20 } };
    private final static byte ENTRY_HEIGHT = 1, ENTRY_ADVANCE = 2;
    /**
     * Scratch digit counter used by drawNumber's first pass.
     */
    private static int remaining;
    private static byte[] fontData;
    private static int glyphPos;
    private static int px, py;
    /**
     * Three 11-entry colour gradients, one colour per glyph row, selected by drawGlyph's
     * paletteIndex.
     */
    private static final int[][] palette = { { 16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873 }, { 11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474 }, { 16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760 } };

    static {
        if ( fontData == null ) {
            // The resource starts with a big-endian int byte count followed by the glyph bytes. If
            // reading fails, the trace is printed and fontData stays null when the count itself
            // could not be read.
            DataInputStream inStream = new DataInputStream( Options.getInstance().getClass().getResourceAsStream( "/u/font.hy" ) );
            try {
                fontData = new byte[ inStream.readInt() ];
                inStream.readFully( fontData );
                inStream.close();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }
}
