/*
 * A pooled projectile or visual effect. init places it and sets its lifetime and velocity, setMode
 * picks its behaviour type and tracking mode, and setEffect attaches a buff row and power. Each
 * frame EffectPool calls move and animate, then checkAlive. checkAlive counts the lifetime down
 * and, for types other than 0, 3 and 6, tests the effect's box against GameCanvas.towers, applying
 * damage through hitsUnit. reset clears the owner, which marks the object free for reuse.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    private byte effectType;
    private int hitSlot;
    private byte element;
    private int effectId;
    private int power;
    private int hitFlag;
    /**
     * Remaining ticks of life. A positive value counts down, and the effect dies at 0. A negative
     * value is never decremented, so that effect lasts until a hit or reset ends it.
     */
    private int elapsed;
    private byte trackMode;
    private int velX;
    private int velY;
    private int speed;
    private int angle;
    public Sprite owner;
    public Sprite target;
    private int slot;
    private int frame;
    private byte state;
    public int depth;
    private int posX;
    public int posY;

    public Effect() {
        this.effectType = 0;
        this.state = 0;
        this.depth = 0;
    }

    public final void init(Sprite owner, int slot, int hitSlot, int speed, int angle, int posX, int posY, int timer, int depth) {
        this.owner = owner;
        this.slot = slot;
        this.hitSlot = hitSlot;
        this.speed = speed;
        this.angle = angle;
        // The >> 10 divides by 1024: with speed 4 and a cosine result of 512, the x step is 2.
        this.velX = speed * MathUtil.cos(angle) >> 10;
        this.velY = speed * MathUtil.sin(angle) >> 10;
        this.posX = posX;
        this.posY = posY;
        this.elapsed = timer;
        this.depth = depth;
        this.frame = 0;
        this.state = 0;
    }

    public final void setEffect(int id, int power, int hitFlag) {
        this.effectId = id;
        this.power = power;
        this.hitFlag = hitFlag;
    }

    /**
     * The arguments are cast to byte, so only their low 8 bits are kept for type, element and
     * trackMode.
     */
    public final void setMode(int type, int element, int trackMode, int effectId, int power) {
        this.effectType = (byte)type;
        this.element = (byte)element;
        this.trackMode = (byte)trackMode;
        this.effectId = effectId;
        this.power = power;
    }

    public final void draw(Graphics g) {
        switch (this.effectType) {
            case 6: {
                GameData.effectSprite.drawSlot(g, this.slot, this.frame, this.posX, this.posY);
                break;
            }
            default: {
                this.owner.drawSlot(g, this.slot, this.frame, this.posX, this.posY);
            }
        }
    }

    /**
     * Returns false when the effect should be removed, either because its time ran out or because
     * a hit consumed it.
     */
    public final boolean checkAlive() {
        if (this.elapsed > 0) {
            --this.elapsed;
        }
        if (this.elapsed == 0) {
            return false;
        }
        switch (this.effectType) {
            case 3: {
                // On the tick the counter drops to 1, the last tick before expiry, the effect
                // sends its command. It then spawns a type 0 effect that plays tile renderer
                // animation 0 snapped onto the player.
                if (this.elapsed == 1) {
                    GameState.getInstance();
                    GameState.sendCommand(this.effectId, this.power, this.hitFlag);
                    Effect e = EffectPool.getInstance().acquire();
                    e.init(GameScreen.tileRenderer, 0, 0xFFFFFFFF, 0, 0, 0, 0, GameScreen.tileRenderer.animDuration(0), 0);
                    e.setMode(0, 0xFFFFFFFF, 3, 0, 0);
                    e.target = GameState.player;
                }
                break;
            }
            case 5: {
                // Type 5 tests only towers whose groupMask is exactly 2.
                for (int i = 0; i < GameCanvas.towerCount; ++i) {
                    if (GameCanvas.towers[i].groupMask == 2 && this.hitsUnit(GameCanvas.towers[i])) {
                        return false;
                    }
                }
                break;
            }
            // Types 0 and 6 never collide; only time or reset ends them.
            case 0:
            case 6: {
                break;
            }
            case 7: {
                for (short i = 0; i < GameCanvas.towerCount; ++i) {
                    if (this.hitsUnit(GameCanvas.towers[i])) {
                        return false;
                    }
                }
                break;
            }
            case 8: {
                for (short i = 0; i < GameCanvas.towerCount; ++i) {
                    // Type 8 skips towers for which Creature.disjoint with the owner's groupMask
                    // is false, and towers of type 6. The owner must be a Creature.
                    if (!Creature.disjoint(((Creature)this.owner).groupMask, GameCanvas.towers[i].groupMask) || GameCanvas.towers[i].type == 6 || !this.hitsUnit(GameCanvas.towers[i])) continue;
                    return false;
                }
                break;
            }
            default: {
                // Types 1, 2 and 4 land here. Because hitsUnit returns false for type 4, those
                // effects pass through units and stay alive.
                for (short i = 0; i < GameCanvas.towerCount; ++i) {
                    if (!Creature.disjoint(((Creature)this.owner).groupMask, GameCanvas.towers[i].groupMask) || !this.hitsUnit(GameCanvas.towers[i])) continue;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A tracking effect whose Creature target has no hp left gets a lifetime of 0 and is removed
     * on the next checkAlive. Modes other than 1 to 3 keep the velocity set by init.
     */
    public final void move() {
        switch (this.trackMode) {
            case 1:
            case 2:
            case 3: {
                switch (this.target.type) {
                    case 6:
                    case 7:
                    case 8:
                    case 10: {
                        Creature creature = (Creature)this.target;
                        if (creature.hp <= 0) {
                            this.elapsed = 0;
                        }
                    }
                }
            }
        }
        switch (this.trackMode) {
            // Mode 1 homes on the target: the heading is recomputed every tick while the speed
            // stays the same.
            case 1: {
                this.angle = MathUtil.angleTo(this.target.posX - this.posX, this.target.posY - this.posY);
                this.velX = this.speed * MathUtil.cos(this.angle) >> 10;
                this.velY = this.speed * MathUtil.sin(this.angle) >> 10;
                break;
            }
            case 2: {
                // Covers the remaining distance evenly over the remaining ticks: 100 away with 4
                // ticks left gives 100 / 5 = 20 per step. The + 1 avoids dividing by zero when
                // elapsed is 0.
                this.velX = (this.target.posX - this.posX) / (this.elapsed + 1);
                this.velY = (this.target.posY - this.posY) / (this.elapsed + 1);
                break;
            }
            case 3: {
                this.velX = this.target.posX - this.posX;
                // Mode 3 jumps onto the target each tick, ending at its posY + 1.
                this.velY = this.target.posY + 1 - this.posY;
                break;
            }
        }
        this.posX += this.velX;
        this.posY += this.velY;
    }

    private boolean hitsUnit(Creature unit) {
        if (!unit.canAct()) {
            return false;
        }
        // The unit's span from bound 4 to bound 5 must overlap the frame's span from edge 0 to
        // edge 1. Its span from bound 6 to bound 7 must overlap edges 2 to 3. Touching edges count
        // as a miss.
        if (unit.posY + unit.getBound(4) >= this.posY + this.owner.getBoxEdge(this.slot, this.frame, 1) || unit.posY + unit.getBound(5) <= this.posY + this.owner.getBoxEdge(this.slot, this.frame, 0) || unit.posX + unit.getBound(6) >= this.posX + this.owner.getBoxEdge(this.slot, this.frame, 3) || unit.posX + unit.getBound(7) <= this.posX + this.owner.getBoxEdge(this.slot, this.frame, 2)) {
            return false;
        }
        switch (this.effectType) {
            case 4: {
                // animate makes state alternate between 1 and 0, so type 4 damages only every
                // other tick. It then falls through to the shared damage code.
                if ((this.state & 1) != 1) {
                    return false;
                }
            }
            case 1:
            case 2:
            case 5:
            case 7:
            case 8: {
                int attack = ((Creature)this.owner).getStatBonus((byte)7);
                // In integer arithmetic, attack 40, unit stat 8 of 10 and power 150 give 1600 / 50
                // = 32, then 32 * 150 / 100 = 48.
                int damage = (attack * attack / (attack + unit.getStatBonus((byte)8))) * this.power / 100;
                if (this.element > 0) {
                    // A positive element reads the unit's stat at index element + 10: a stat of 50
                    // turns 48 into 48 * 150 / 200 = 36.
                    damage = damage * (200 - unit.getStatBonus((byte)(this.element + 13 - 3))) / 200;
                }
                if (this.effectId >= 0) {
                    // Entry 0 is the roll threshold and entry 1 goes to every setEffect call.
                    // Entry 2 counts the kind/value pairs that start at index 3.
                    if (MathUtil.randomRange(0, 99) < GameData.buffTable[this.effectId][0]) {
                        for (int i = 0; i < GameData.buffTable[this.effectId][2]; ++i) {
                            switch (GameData.buffTable[this.effectId][3 + (i << 1)]) {
                                case 3: {
                                    // For kind 3 the value is a percentage of the damage: 50 with
                                    // damage 36 gives 18.
                                    unit.setEffect(GameData.buffTable[this.effectId][3 + (i << 1)], GameData.buffTable[this.effectId][3 + (i << 1) + 1] * damage / 100, GameData.buffTable[this.effectId][1]);
                                    break;
                                }
                                default: {
                                    unit.setEffect(GameData.buffTable[this.effectId][3 + (i << 1)], GameData.buffTable[this.effectId][3 + (i << 1) + 1], GameData.buffTable[this.effectId][1]);
                                }
                            }
                        }
                    }
                }
                GameCanvas.getInstance().addFloater(8, unit.groupMask == 1 ? 2 : 0, damage, unit.posX, unit.posY - 50, 0, -2, unit.layer);
                unit.adjustHp(-damage);
                // Plays the owner's hit slot at the unit as a type 0 effect. It lasts frame count
                // times frameDelay, and an owner of type 6 takes its frame count from the Hero
                // animTable row for the player's bank.
                if (this.hitSlot != 0xFFFFFFFF) {
                    Effect e;
                    EffectPool pool = EffectPool.getInstance();
                    Creature creature = (Creature)this.owner;
                    int slot = this.hitSlot;
                    switch (creature.type) {
                        case 6: {
                            e = pool.acquire();
                            e.init(creature, slot, 0xFFFFFFFF, 0, 0, 0, 0, ((Hero)creature).animTable[((Hero)GameState.player).bank][slot].length * creature.frameDelay, 0);
                            break;
                        }
                        default: {
                            e = pool.acquire();
                            e.init(creature, slot, 0xFFFFFFFF, 0, 0, 0, 0, creature.sequences[slot].length * creature.frameDelay, 0);
                        }
                    }
                    e.setMode(0, 0xFFFFFFFF, 3, 0, 0);
                    e.target = unit;
                }
            }
        }
        switch (this.effectType) {
            case 4: {
                return false;
            }
        }
        return true;
    }

    /**
     * The frame advances every second call. A frame already past the slot's length forces state to
     * 2, so it wraps to 0 on this call.
     */
    public final void animate() {
        ++this.state;
        switch (this.effectType) {
            case 6: {
                if (this.frame >= GameData.effectSprite.sequences[this.slot].length) {
                    this.state = 2;
                }
                break;
            }
            default: {
                if (this.frame >= this.owner.slotLength(this.slot)) {
                    this.state = 2;
                }
            }
        }
        if (this.state >= 2) {
            this.state = 0;
            switch (this.effectType) {
                case 6: {
                    this.frame = ++this.frame >= GameData.effectSprite.sequences[this.slot].length ? 0 : this.frame;
                    break;
                }
                default: {
                    this.frame = ++this.frame >= this.owner.slotLength(this.slot) ? 0 : this.frame;
                }
            }
        }
    }

    /**
     * Type, trackMode, element, effectId and power survive, so a reused effect needs both init and
     * setMode.
     */
    public final void reset() {
        this.elapsed = 0;
        this.frame = 0;
        this.state = 0;
        this.owner = null;
        this.target = null;
    }
}
