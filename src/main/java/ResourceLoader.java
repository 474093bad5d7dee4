/*
 * Loads a multi-part image from the "/c/" resource folder. The resource holds a region table and
 * frames built from parts, and the sheet image is loaded from the same path. There are no
 * sequences or animation state: callers pass a frame index to each draw call. Part placement
 * follows the flag rules used by ImageLoader, where values above 3 shift x by size entry 0 and y
 * by entry 1, and values 0 to 3 swap them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private short[][] regions;
    private short[][][] frameParts;
    private int drawY;
    private int drawX;
    private int regionIndex;
    private short flags;
    private Image sheet;

    private ResourceLoader(Image image, short[][] regions, short[][][] frameParts) {
        this.regions = regions;
        this.frameParts = frameParts;
        this.sheet = image;
    }

    public static ResourceLoader load(String form) {
        ResourceLoader result = null;
        // A read error is printed and leaves the result null.
        DataInputStream dis = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream(new StringBuffer().append("/c/").append(form).append(".hy").toString()));
        try {
            short[][] sprRegions = new short[dis.readShort()][4];
            for (int i = 0; i < sprRegions.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    sprRegions[i][j] = dis.readShort();
                }
            }
            short[][][] sprFrameParts = new short[dis.readShort()][][];
            for (int i = 0; i < sprFrameParts.length; ++i) {
                short nRegions = dis.readShort();
                sprFrameParts[i] = new short[nRegions][4];
                for (int j = 0; j < nRegions; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        sprFrameParts[i][j][k] = dis.readShort();
                    }
                }
            }
            dis.close();
            Image image = MathUtil.loadImage(new StringBuffer().append("/c/").append(form).toString());
            result = new ResourceLoader(image, sprRegions, sprFrameParts);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * frame must index a loaded frame; drawX, drawY, regionIndex and flags are overwritten for
     * every part.
     */
    public final void draw(Graphics g, int frame, int posX, int posY) {
        for (int j = 0; j < this.frameParts[frame].length; ++j) {
            this.regionIndex = this.frameParts[frame][j][0];
            this.flags = this.frameParts[frame][j][1];
            this.drawX = posX + this.frameParts[frame][j][2];
            this.drawY = posY + this.frameParts[frame][j][3];
            if (this.flags > 3) {
                this.drawX -= this.regions[this.regionIndex][0];
                // Bit 1 undoes the x shift just applied, so flags 6 and 7 leave x at the part
                // offset.
                if ((this.flags & 0x2) != 0) {
                    this.drawX += this.regions[this.regionIndex][0];
                }
                if ((this.flags & 0x1) != 0) {
                    this.drawY -= this.regions[this.regionIndex][1];
                }
            } else {
                if ((this.flags & 0x1) != 0) {
                    this.drawX -= this.regions[this.regionIndex][1];
                }
                if ((this.flags & 0x2) != 0) {
                    this.drawY -= this.regions[this.regionIndex][0];
                }
            }
            TextRenderer.drawClippedImage(g, this.sheet, this.regions[this.regionIndex][2], this.regions[this.regionIndex][3], this.regions[this.regionIndex][1], this.regions[this.regionIndex][0], this.flags, this.drawX, this.drawY);
        }
    }

    /**
     * Drops the tables and the sheet; draw cannot be used afterward.
     */
    public final void release() {
        this.sheet = null;
        this.regions = null;
        this.frameParts = null;
    }
}
