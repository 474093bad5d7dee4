/**
 * A lazily created singleton pool of Effect objects. acquire hands out a free Effect and records
 * its index in activeSlots. updateAll moves and animates the active effects, and removeFinished
 * drops those whose checkAlive fails and re-sorts the rest. pool and activeSlots grow together by
 * five entries when full, and only the first activeCount entries of activeSlots are meaningful.
 */
public final class EffectPool {
    private static EffectPool instance;
    public Effect[] pool = new Effect[10];
    public short[] activeSlots = new short[10];
    public int activeCount = 0;

    private EffectPool() {
    }

    public static EffectPool getInstance() {
        if (instance == null) {
            EffectPool.instance = new EffectPool();
        }
        return instance;
    }

    /**
     * Frees every created Effect and empties the active list; the arrays keep their grown size.
     */
    public final void resetAll() {
        for (int i = 0; i < this.pool.length; ++i) {
            if (this.pool[i] == null) continue;
            this.pool[i].reset();
        }
        this.activeCount = 0;
    }

    public final Effect acquire() {
        if (this.activeCount >= this.pool.length) {
            Effect[] newPool = new Effect[this.pool.length + 5];
            short[] newSlots = new short[this.pool.length + 5];
            System.arraycopy(this.pool, 0, newPool, 0, this.pool.length);
            System.arraycopy(this.activeSlots, 0, newSlots, 0, this.activeSlots.length);
            this.pool = newPool;
            this.activeSlots = newSlots;
        }
        short idx = -1;
        for (short i = 0; i < this.pool.length; ++i) {
            // A slot is free when it is empty or its Effect has no owner. The caller must
            // therefore give the returned Effect a non-null owner through init, or a later acquire
            // may hand it out again.
            if (this.pool[i] != null && this.pool[i].owner != null) continue;
            idx = i;
            break;
        }
        if (idx == -1) {
            return null;
        }
        if (this.pool[idx] == null) {
            this.pool[idx] = new Effect();
        }
        this.activeSlots[this.activeCount] = idx;
        ++this.activeCount;
        return this.pool[idx];
    }

    public final void updateAll() {
        for (int i = 0; i < this.activeCount; ++i) {
            this.pool[this.activeSlots[i]].move();
            this.pool[this.activeSlots[i]].animate();
        }
    }

    public final void removeFinished() {
        for (int i = 0; i < this.activeCount; ++i) {
            if (!this.pool[this.activeSlots[i]].checkAlive()) {
                this.pool[this.activeSlots[i]].reset();
                // Later indices shift down, and i steps back so the index moved into position i is
                // checked too.
                for (int j = i; j < this.activeCount - 1; ++j) {
                    this.activeSlots[j] = this.activeSlots[j + 1];
                }
                --i;
                --this.activeCount;
            }
        }
        EffectPool effectPool = this;
        // insertion sort of the active slots by posY + depth, so effects are drawn back to front
        for (short i = 0; i < effectPool.activeCount - 1; ++i) {
            if (effectPool.pool[effectPool.activeSlots[i]].posY + effectPool.pool[effectPool.activeSlots[i]].depth <= effectPool.pool[effectPool.activeSlots[i + 1]].posY + effectPool.pool[effectPool.activeSlots[i + 1]].depth) continue;
            short tmp = effectPool.activeSlots[i + 1];
            // An out-of-order index is carried backwards until it meets a key no greater than its
            // own and is inserted after that entry; reaching index 0 puts it first. Equal keys
            // stop the scan, so ties keep their order.
            for (short j = i; j >= 0; --j) {
                if (effectPool.pool[tmp].posY + effectPool.pool[tmp].depth < effectPool.pool[effectPool.activeSlots[j]].posY + effectPool.pool[effectPool.activeSlots[j]].depth) {
                    if (j != 0) continue;
                    for (int k = i + 1; k > j; --k) {
                        effectPool.activeSlots[k] = effectPool.activeSlots[k - 1];
                    }
                    effectPool.activeSlots[j] = tmp;
                    continue;
                }
                for (int k = i + 1; k > j + 1; --k) {
                    effectPool.activeSlots[k] = effectPool.activeSlots[k - 1];
                }
                effectPool.activeSlots[j + 1] = tmp;
                break;
            }
        }
    }

    public final void spawnAnimation(Sprite target, int slot) {
        // The duration is the sequence's frame count times the sheet's frameDelay.
        this.spawnAnimationLength(target, slot, GameData.effectSprite.sequences[slot].length * GameData.effectSprite.frameDelay);
    }

    public final void spawnAnimationLength(Sprite target, int slot, int length) {
        Effect e = this.acquire();
        e.init(GameData.effectSprite, slot, 0xFFFFFFFF, 0, 0, 0, 0, length, 0);
        // Type 6 draws from the effect sheet, and trackMode 3 keeps the effect on the target.
        e.setMode(6, 0xFFFFFFFF, 3, 0, 0);
        e.target = target;
    }
}
