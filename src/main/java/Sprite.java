// Base of every map object (hero, monsters, chests, zones, summons, UI sheets): position, facing, byte sprite sheet and its animation.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data is layered. pose picks a row of sequences and frame picks a step in it; that step
 * holds a frame id, which indexes both frameParts, for drawing, and boxes, for collision.
 * Subclasses supply readState and updateState.
 */
public abstract class Sprite {
    public int posX, posY;
    // facing in degrees, 0 right 90 down 180 left 270 up
    public int angle;
    // 4-way direction 0 up 1 down 2 left 3 right
    public byte moveMode;
    // object kind: 2 zone, 3 obstacle, 4 chest, 5 NPC, 6 hero, 7 monster, 8 boss, 9 UI, 10 summon
    public byte type;
    // team bits (hero 1, monsters 2)
    public byte groupMask;
    public byte mode;
    public int id;
    public int dataIndex;
    /**
     * Index into sequences of the animation being played.
     */
    public int pose;
    /**
     * Step within sequences[pose].
     */
    public int frame;
    public int frameTimer;
    /**
     * Ticks per animation step. With the default of 2, a 5-step sequence lasts 10 ticks, which is
     * what animDuration returns.
     */
    public int frameDelay = 2;
    public boolean hidden;
    public boolean active = true;
    public boolean collidable;
    public boolean isCreature;
    public boolean dataReceived;
    public int towerIndex;
    public int layer;
    public Image image;
    // {h, w, srcX, srcY}
    public byte[][] regions;
    // [frame][part] = {region, transform, dx, dy}
    public byte[][][] frameParts;
    // [sequence][step] = frame id
    public byte[][] sequences;
    // [frame id] = {attack top, bottom, left, right, body top, bottom, left, right}
    public short[][] boxes;

    public Sprite() {
    }

    public Sprite(Image image) {
        this.image = image;
    }

    public Sprite(Image image, byte[][] regions, byte[][][] frameParts, byte[][] sequences, short[][] boxes) {
        this.image = image;
        this.regions = regions;
        this.frameParts = frameParts;
        this.sequences = sequences;
        this.boxes = boxes;
    }

    public abstract void readState(byte[] data);

    public abstract void updateState();

    /**
     * Advances one step every frameDelay calls. If frame already lies past the end of the current
     * sequence, the timer is forced to the delay so the frame wraps to 0 on this very call.
     */
    public void tick() {
        ++this.frameTimer;
        if (this.frame >= this.sequences[this.pose].length) {
            this.frameTimer = this.frameDelay;
        }
        if (this.frameTimer >= this.frameDelay) {
            this.frameTimer = 0;
            this.advanceFrame();
        }
    }

    public void advanceFrame() {
        // Pre-increments and wraps: with 4 steps, frame 3 becomes 4, which fails the bound, so
        // frame becomes 0.
        this.frame = ++this.frame >= this.sequences[this.pose].length ? 0 : this.frame;
    }

    public void setSequence(int seq) {
        // Asking for the sequence already playing does not restart it, so this can be called every
        // tick without freezing the animation on its first step.
        if (this.pose != seq) {
            this.pose = seq;
            this.frame = 0;
            this.frameTimer = 0;
        }
    }

    public int slotLength(int seq) {
        return this.sequences[seq].length;
    }

    public int animDuration(int seq) {
        return this.slotLength(seq) * this.frameDelay;
    }

    public void draw(Graphics g) {
        if (this.hidden) {
            return;
        }
        this.drawSlot(g, this.pose, this.frame, this.posX, this.posY);
    }

    public void drawOverlay(Graphics g) {
    }

    public void drawSlot(Graphics g, int seq, int idx, int x, int y) {
        // Map drawing subtracts the camera position to turn world coordinates into screen
        // coordinates. The 0xFF mask lets frame ids 128..255 be stored in signed bytes.
        this.drawParts(g, this.sequences[seq][idx] & 0xFF, x - GameCanvas.cameraX, y - GameCanvas.cameraY, false);
    }

    /**
     * Takes screen coordinates directly, with no camera offset, and goes through the clipped
     * drawing path.
     */
    public void drawFrame(Graphics g, int frameId, int x, int y) {
        this.drawParts(g, frameId, x, y, true);
    }

    public void drawRegion(Graphics g, int region, int x, int y, int transform) {
        // Regions are stored as {h, w, srcX, srcY} but passed as srcX, srcY, w, h.
        TextRenderer.drawClippedImage(g, this.image, this.regions[region][2] & 0xFF, this.regions[region][3] & 0xFF, this.regions[region][1] & 0xFF, this.regions[region][0] & 0xFF, transform, x, y);
    }

    private void drawParts(Graphics g, int frameId, int x, int y, boolean clipped) {
        for (int j = 0; j < this.frameParts[frameId].length; ++j) {
            byte[] part = this.frameParts[frameId][j];
            byte[] region = this.regions[part[0] & 0xFF];
            int drawX = x + part[2];
            int drawY = y + part[3];
            // Transforms above 3 shift x by the height and y by the width. Transforms 3 and below
            // use width for x and height for y. For example, with w 16 and h 8: transform 3 shifts
            // by (-16, -8), transform 5 by (-8, -16), and transform 6 by (0, 0).
            if (part[1] > 3) {
                drawX -= region[0] & 0xFF;
                if ((part[1] & 0x2) != 0) {
                    drawX += region[0] & 0xFF;
                }
                if ((part[1] & 0x1) != 0) {
                    drawY -= region[1] & 0xFF;
                }
            } else {
                if ((part[1] & 0x1) != 0) {
                    drawX -= region[1] & 0xFF;
                }
                if ((part[1] & 0x2) != 0) {
                    drawY -= region[0] & 0xFF;
                }
            }
            // drawFrame parts use the clipping draw; map parts use the plain region draw.
            if (clipped) {
                TextRenderer.drawClippedImage(g, this.image, region[2] & 0xFF, region[3] & 0xFF, region[1] & 0xFF, region[0] & 0xFF, part[1], drawX, drawY);
            } else {
                TextRenderer.drawImageRegion(g, this.image, region[2] & 0xFF, region[3] & 0xFF, region[1] & 0xFF, region[0] & 0xFF, part[1], drawX, drawY);
            }
        }
    }

    // box edge of the current frame, 0 when the frame has no box row
    public int getBound(int edge) {
        return this.getBoxEdge(this.pose, this.frame, edge);
    }

    /**
     * Edges 0..3 belong to the attack box and 4..7 to the body box. A sprite with no tables, a
     * frame id beyond boxes, a null row, or a short row yields 0, so its box collapses to its
     * position.
     */
    public int getBoxEdge(int seq, int idx, int edge) {
        if (this.boxes == null || this.sequences == null) {
            return 0;
        }
        int f = this.sequences[seq][idx] & 0xFF;
        if (f >= this.boxes.length || this.boxes[f] == null || edge >= this.boxes[f].length) {
            return 0;
        }
        return this.boxes[f][edge];
    }

    // body box at (x, y) meets the body box of o
    public boolean overlaps(int x, int y, Sprite o) {
        // Strict comparisons mean boxes that only touch do not overlap. A body spanning 92..100
        // against another spanning 100..110 fails 100 < 100. This sprite is tested at (x, y)
        // instead of its own position, so a move can be checked before it is made.
        return y + this.getBound(4) < o.posY + o.getBound(5)
            && y + this.getBound(5) > o.posY + o.getBound(4)
            && x + this.getBound(6) < o.posX + o.getBound(7)
            && x + this.getBound(7) > o.posX + o.getBound(6);
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void shift(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * Values outside 0..3 still set moveMode but leave angle unchanged.
     */
    public void setDirection(int d) {
        this.moveMode = (byte) d;
        switch (d) {
            case 0:
                this.angle = 270;
                break;
            case 1:
                this.angle = 90;
                break;
            case 2:
                this.angle = 180;
                break;
            case 3:
                this.angle = 0;
                break;
        }
    }

    // 4-way direction from angle, same buckets as Creature.adjustForFacing case 3
    public void updateDirection() {
        // The boundary angles 45, 135, 225 and 315 fall into the lower bucket. For example, 45
        // gives 3 (right) and 135 gives 1 (down), while 0..45 and 316..359 both give 3.
        if (this.angle > 45 && this.angle <= 135) {
            this.moveMode = 1;
        } else if (this.angle > 135 && this.angle <= 225) {
            this.moveMode = 2;
        } else if (this.angle > 225 && this.angle <= 315) {
            this.moveMode = 0;
        } else {
            this.moveMode = 3;
        }
    }

    public void faceToward(int dx, int dy) {
        // angleTo returns 0 for (0, 0), so facing an offset of zero turns the sprite right.
        this.angle = MathUtil.angleTo(dx, dy);
        this.updateDirection();
    }

    public void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    public boolean isVisible() {
        return !this.hidden;
    }

    public boolean isAlive() {
        return this.active;
    }

    // effect-sprite animation a played over this sprite (b, c unused)
    public void playAnimation(int a, int b, boolean c) {
        // Only a is used; b and c have no effect.
        EffectPool.getInstance().spawnAnimation(this, a);
    }

    public void destroy() {
    }

    /**
     * Drops the image and all tables. Afterwards tick, draw and the box lookups have no sequences
     * to read, so the sprite must not be animated or drawn again.
     */
    public void release() {
        this.image = null;
        this.regions = null;
        this.frameParts = null;
        this.sequences = null;
        this.boxes = null;
    }
}
