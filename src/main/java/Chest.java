/*
 * A chest sprite whose pose follows GameData.opened for its id: pose 0 while closed, then pose 1
 * until its frame reaches 6, then pose 2. readState also takes a variant from byte 12 of the
 * record and one of two kinds from byte 13.
 */
import javax.microedition.lcdui.Image;

public final class Chest extends Sprite {
    public boolean isFirstKind = false;
    public boolean isSecondKind = false;
    private boolean wasInactive = false;
    public int variant;

    public Chest(Image image, byte[][] slots, byte[][][] frameParts, byte[][] sequences, short[][] regions) {
        super(image, slots, frameParts, sequences, regions);
    }

    public final void readState(byte[] data) {
        if (GameData.opened[this.id]) {
            this.pose = 1;
            this.wasInactive = false;
        } else {
            this.pose = 0;
            this.wasInactive = true;
        }
        this.variant = data[12];
        this.isFirstKind = data[13] == 1;
        this.isSecondKind = data[13] == 2;
    }

    public final void updateState() {
        if (GameData.opened[this.id]) {
            // A chest that was already open when its state was read has wasInactive false, so it
            // goes straight to pose 2.
            if (this.pose == 1 && this.frame == 6) {
                this.wasInactive = false;
            }
            this.pose = this.wasInactive ? 1 : 2;
        } else {
            this.pose = 0;
        }
    }
}
