/*
 * A Sprite whose region table, frame parts and frame sequences hold 16-bit values, read from the
 * ".hy" resource named by the form. Its image comes from MathUtil.loadImage. A frame is drawn part
 * by part. Each part names a region, a flag value and an x and y offset, and the flag decides how
 * the region's two size entries shift the draw position before TextRenderer draws it. drawAt and
 * tick advance the frame within the current pose, and release drops all tables and the image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader extends Sprite {
    /**
     * Entries 0 and 1 of each region shift the draw position; entries 2, 3, 1 and 0 are passed to
     * TextRenderer in that order.
     */
    private short[][] regions;
    /**
     * Each part holds a region index, a flag value, an x offset and a y offset.
     */
    private short[][][] frameParts;
    private int currentFrame;
    /**
     * Frame indices for each pose, already expanded from run-length form.
     */
    public short[][] frames;
    /**
     * drawY, drawX, regionIndex, currentFrame and flipMode are scratch values rewritten for every
     * part.
     */
    private int drawY;
    private int drawX;
    private int regionIndex;
    private byte flipMode;
    public byte alignment;

    private ImageLoader(Image image, short[][] regions, short[][][] frameParts, short[][] frames) {
        super(image);
        this.regions = regions;
        this.frameParts = frameParts;
        this.frames = frames;
        this.type = 9;
    }

    /**
     * A new pose restarts at frame 0. Each call then draws and steps one frame, regardless of
     * frameDelay.
     */
    public final void drawAt(Graphics g, int posX, int posY, int pose) {
        this.posX = posX;
        this.posY = posY;
        if (this.pose != pose) {
            this.frame = 0;
            this.pose = pose;
        }
        this.draw(g);
        this.advanceFrame();
    }

    public final void readState(byte[] data) {
    }

    public final void updateState() {
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    /**
     * Counts are signed shorts. With a stored length of 4 and values 3, 1, 8, 9, the sequence
     * expands to 8, 8, 8, 9. Returns null on an IOException.
     */
    public static ImageLoader load(String form) {
        ImageLoader result = null;
        try {
            DataInputStream dis = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream(new StringBuffer().append(form).append(".hy").toString()));
            short[][] sprRegions = new short[dis.readShort()][4];
            for (int i = 0; i < sprRegions.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    sprRegions[i][j] = dis.readShort();
                }
            }
            short[][][] sprFrameParts = new short[dis.readShort()][][];
            for (int i = 0; i < sprFrameParts.length; ++i) {
                short nParts = dis.readShort();
                sprFrameParts[i] = new short[nParts][4];
                for (int j = 0; j < nParts; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        sprFrameParts[i][j][k] = dis.readShort();
                    }
                }
            }
            // each sequence is stored run-length encoded: counts in the first half, values in the second
            short[][] nSeqRuns = new short[dis.readShort()][];
            for (int i = 0; i < nSeqRuns.length; ++i) {
                short[] sprFrames = new short[dis.readShort()];
                int totalFrames = 0;
                for (int j = 0; j < sprFrames.length; ++j) {
                    sprFrames[j] = dis.readShort();
                    if (j >= sprFrames.length >> 1) continue;
                    totalFrames += sprFrames[j];
                }
                nSeqRuns[i] = new short[totalFrames];
                int k = 0;
                for (int j = 0; j < sprFrames.length >> 1; ++j) {
                    for (int l = 0; l < sprFrames[j]; ++l) {
                        nSeqRuns[i][k++] = sprFrames[(sprFrames.length >> 1) + j];
                    }
                }
            }
            dis.close();
            Image image = MathUtil.loadImage(form);
            result = new ImageLoader(image, sprRegions, sprFrameParts, nSeqRuns);
        }
        catch (IOException e) {
            return result;
        }
        return result;
    }

    public final void draw(Graphics g) {
        if (this.hidden) {
            return;
        }
        // pose and frame must both be in range for the loaded tables.
        this.currentFrame = this.frames[this.pose][this.frame];
        for (int j = 0; j < this.frameParts[this.currentFrame].length; ++j) {
            this.regionIndex = this.frameParts[this.currentFrame][j][0];
            this.drawX = this.posX + this.frameParts[this.currentFrame][j][2];
            this.drawY = this.posY + this.frameParts[this.currentFrame][j][3];
            // Flag values above 3 shift x by size entry 0 and y by entry 1; values 0 to 3 swap the
            // two. With sizes 10 and 20, flag 5 moves by (-10, -20), flag 6 by (0, 0), flag 1 by
            // (-20, 0) and flag 2 by (0, -10).
            if (this.frameParts[this.currentFrame][j][1] > 3) {
                this.drawX -= this.regions[this.regionIndex][0];
                if ((this.frameParts[this.currentFrame][j][1] & 0x2) != 0) {
                    // Bit 1 cancels the x shift applied just above.
                    this.drawX += this.regions[this.regionIndex][0];
                }
                if ((this.frameParts[this.currentFrame][j][1] & 0x1) != 0) {
                    this.drawY -= this.regions[this.regionIndex][1];
                }
            } else {
                if ((this.frameParts[this.currentFrame][j][1] & 0x1) != 0) {
                    this.drawX -= this.regions[this.regionIndex][1];
                }
                if ((this.frameParts[this.currentFrame][j][1] & 0x2) != 0) {
                    this.drawY -= this.regions[this.regionIndex][0];
                }
            }
            TextRenderer.drawImageRegion(g, this.image, this.regions[this.regionIndex][2], this.regions[this.regionIndex][3], this.regions[this.regionIndex][1], this.regions[this.regionIndex][0], this.frameParts[this.currentFrame][j][1], this.drawX, this.drawY);
        }
    }

    public final int slotLength(int pose) {
        return this.frames[pose].length;
    }

    /**
     * Advances when frameTimer reaches frameDelay. A frame already past the sequence end forces an
     * immediate advance, which wraps it to 0.
     */
    public final void tick() {
        ++this.frameTimer;
        if (this.frame >= this.frames[this.pose].length) {
            this.frameTimer = this.frameDelay;
        }
        if (this.frameTimer >= this.frameDelay) {
            this.frameTimer = 0;
            this.advanceFrame();
        }
    }

    public final void advanceFrame() {
        this.frame = ++this.frame >= this.frames[this.pose].length ? 0 : this.frame;
    }

    /**
     * After release the loader cannot be drawn or ticked.
     */
    public final void release() {
        this.regions = null;
        this.frameParts = null;
        this.frames = null;
        this.image = null;
    }

    /**
     * Draws a single region with the given flip mode and applies no offset correction.
     */
    public final void drawRegion(Graphics g, int regionIdx, int posX, int posY, int flipMode) {
        TextRenderer.drawClippedImage(g, this.image, this.regions[regionIdx][2], this.regions[regionIdx][3], this.regions[regionIdx][1], this.regions[regionIdx][0], flipMode, posX, posY);
    }

    /**
     * Works like draw but takes an explicit frame index, skips the hidden check and draws through
     * drawClippedImage.
     */
    public final void drawFrame(Graphics g, int frameIdx, int posX, int posY) {
        for (int j = 0; j < this.frameParts[frameIdx].length; ++j) {
            this.drawX = posX + this.frameParts[frameIdx][j][2];
            this.drawY = posY + this.frameParts[frameIdx][j][3];
            this.flipMode = (byte)this.frameParts[frameIdx][j][1];
            this.regionIndex = this.frameParts[frameIdx][j][0];
            if (this.flipMode > 3) {
                this.drawX -= this.regions[this.regionIndex][0];
                if ((this.flipMode & 0x2) != 0) {
                    this.drawX += this.regions[this.regionIndex][0];
                }
                if ((this.flipMode & 0x1) != 0) {
                    this.drawY -= this.regions[this.regionIndex][1];
                }
            } else {
                if ((this.flipMode & 0x1) != 0) {
                    this.drawX -= this.regions[this.regionIndex][1];
                }
                if ((this.flipMode & 0x2) != 0) {
                    this.drawY -= this.regions[this.regionIndex][0];
                }
            }
            TextRenderer.drawClippedImage(g, this.image, this.regions[this.regionIndex][2], this.regions[this.regionIndex][3], this.regions[this.regionIndex][1], this.regions[this.regionIndex][0], this.flipMode, this.drawX, this.drawY);
        }
    }
}
