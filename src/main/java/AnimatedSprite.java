/*
 * Loads a sprite sheet from a ".hy" resource named after the given form and builds a Sprite from
 * three tables read in order: regions, per-frame part lists and frame sequences. The image is
 * fetched through MathUtil.loadImage under the same name. Because reading is strictly sequential,
 * the resource must store the tables in exactly that order. The sprite keeps no state of its own:
 * both state hooks do nothing, and visibility depends only on the hidden flag.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
    private AnimatedSprite(Image image, byte[][] regions, byte[][][] frameParts, byte[][] frames) {
        super(image, regions, frameParts, frames, (short[][])null);
    }

    public final void readState(byte[] data) {
    }

    public final void updateState() {
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    /**
     * Returns null when an IOException occurs while reading. Every count is one unsigned byte, so
     * each table holds at most 255 entries.
     */
    public static AnimatedSprite load(String form) {
        AnimatedSprite result = null;
        try {
            DataInputStream dis = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(new StringBuffer().append(form).append(".hy").toString()));
            byte[][] sprRegions = new byte[dis.readUnsignedByte()][4];
            for (int i = 0; i < sprRegions.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    sprRegions[i][j] = dis.readByte();
                }
            }
            byte[][][] sprFrameParts = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < sprFrameParts.length; ++i) {
                int nParts = dis.readUnsignedByte();
                sprFrameParts[i] = new byte[nParts][4];
                for (int j = 0; j < nParts; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        sprFrameParts[i][j][k] = dis.readByte();
                    }
                }
            }
            // each sequence is stored run-length encoded: counts in the first half, values in the second
            byte[][] nSeqRuns = new byte[dis.readUnsignedByte()][];
            for (int i = 0; i < nSeqRuns.length; ++i) {
                // For example, a stored length of 4 with bytes 2, 1, 5, 7 gives counts 2 and 1 and
                // values 5 and 7, which expand to the sequence 5, 5, 7.
                byte[] sprFrames = new byte[dis.readUnsignedByte()];
                int totalFrames = 0;
                for (int j = 0; j < sprFrames.length; ++j) {
                    sprFrames[j] = dis.readByte();
                    if (j >= sprFrames.length >> 1) continue;
                    totalFrames += sprFrames[j];
                }
                nSeqRuns[i] = new byte[totalFrames];
                int k = 0;
                for (int j = 0; j < sprFrames.length >> 1; ++j) {
                    for (int l = 0; l < sprFrames[j]; ++l) {
                        nSeqRuns[i][k++] = sprFrames[(sprFrames.length >> 1) + j];
                    }
                }
            }
            dis.close();
            Image image = MathUtil.loadImage(form);
            result = new AnimatedSprite(image, sprRegions, sprFrameParts, nSeqRuns);
        }
        catch (IOException e) {
            return result;
        }
        return result;
    }
}
