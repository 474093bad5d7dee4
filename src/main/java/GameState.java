/*
 * Holds the player's progress as shared static state (level, experience, gold, mana, inventory
 * rows, equipment and a four-slot action bar) and drives the hero each tick. A single instance,
 * built by createInstance or lazily by getInstance, loads item tables and then the starting values
 * from the init resource through loadData. Each call to updateAuto runs processInput, which routes
 * keys by the input state: state 0 handles movement, interaction and action-bar use, while states
 * 1 to 3 step one of three script runners until it finishes and control returns to state 0. After
 * input, updateAuto runs a periodic automatic potion check and picks up the sprite in reach.
 * Inventory rows live in pendingEvents by item type, kept sorted so empty rows come last, and
 * addItem, consume, equip and the auto-potion scan all rely on that order.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Singleton whose progress fields are static, so building a new instance resets them for every
 * caller.
 */
public final class GameState {

    /**
     * Runs the equipped weapon's script while state is 1; built by startBattle and rewound to
     * label 0 by setState(1), so it must exist before state 1 is entered.
     */
    public ScriptRunner mainProc;
    /**
     * Runs the script started by startSecondary while state is 2; disposed and cleared when that
     * script ends.
     */
    private ScriptRunner secondaryProc;
    /**
     * Runs skill scripts while state is 3; created on the first entry to state 3 and reused after
     * that.
     */
    private ScriptRunner idleProc;
    /**
     * Checked only in state 0 with pendingMode 1, where it also switches the canvas to state 6.
     */
    public static int skillKeyMask; // Key that runs the selected item's script
    private static boolean flag;
    /**
     * 0 gives free control; 1, 2 and 3 step mainProc, secondaryProc and idleProc, and each falls
     * back to 0 when its script ends.
     */
    public static byte state; // Current input state
    /**
     * Entry i belongs to action-bar slot i; only the first of these keys found pressed in a call
     * is handled.
     */
    private static final short[] keyMasks; // Keys of the action bar slots
    /**
     * Indexed by skill id: each level above 1 adds the skill's per-level bonus when it is cast
     * from the action bar.
     */
    public static byte[] heroLevels;
    /**
     * loadData sets column 0 of each of its four rows to -1.
     */
    public static int[][] slotTable;
    public static int learnedSkills;
    /**
     * addExp stops raising it at 200; the requirement in expNeeded grows with its square.
     */
    public static int level;
    public static MapStage assetBundle;

    public static short selectedSlot;
    /**
     * Rows are [type, id, cooldown]; type 5 is a potion and 8 a skill, and only a row whose
     * cooldown is 0 can be used.
     */
    public static short[][] actionBar; // Action bar slots: type, id, cooldown
    private static GameState instance;
    public static Hero player;
    /**
     * Indexed by item type, so an item of type t always sits in slot t; after loadData an empty
     * slot is a zeroed array.
     */
    public static short[][] equipment;
    /**
     * Inventory grouped by item type: pendingEvents[t] holds rows [type, id, count] of type t,
     * sorted so rows with first entry 0 come last; addItem can grow a category but nothing shrinks
     * it.
     */
    public static short[][][] pendingEvents;
    /**
     * addGold never lets it drop below zero; items of type 6 add to it instead of taking an
     * inventory row.
     */
    public static int gold; // Gold
    /**
     * addMana keeps it between 0 and maxMana, but loadData and skill casts write it directly.
     */
    public static int mana; // Mana
    public static int maxMana; // Max Mana
    /**
     * Holds the remainder left after each level-up in addExp.
     */
    public static int exp; // Player Experience
    /**
     * Passed as a script label when the skill key is pressed in pendingMode 1.
     */
    public static int selectedItem; // Selected Item
    /**
     * Picks how the state-0 interaction key behaves: 3 and 1 only interact with a target, while
     * any other value also starts the mainProc attack when no chest or character is used.
     */
    public static int pendingMode; // Pending Mode

    private int timer; // Ticks until the next automatic potion check
    /**
     * Cleared after the no-potion hint is shown and set again when a potion is used automatically.
     */
    private boolean alertShown; // Whether the hint may be shown again

    private GameState() {
        // Zero makes the first updateAuto call run the potion check at once.
        timer = 0;
        alertShown = true;
        // Load units
        GameData.loadItems();
        // Load tasks
        GameData.loadItemTexts();
        // Load init data
        this.loadData();
    }

    /**
     * Always builds a fresh instance; since loadData rewrites the static fields, this also resets
     * the shared progress.
     */
    public static GameState createInstance() {
        GameState.instance = new GameState();
        return instance;
    }

    /**
     * Lazy accessor; the first call pays for loading item data and the init resource.
     */
    public static GameState getInstance() {
        if (GameState.instance == null) {
            GameState.instance = new GameState();
        }
        return instance;
    }

    /**
     * Loads data and images for index n only while the shared player is not yet visible; for
     * example n = 2 loads the resource named hero2 and four frame slots at frames[2]. Once the
     * hero is visible, later calls skip loading whatever n is and only copy the frame index.
     */
    public static Hero loadHero(int n) {
        if (!GameState.player.visible) {
            final Hero hero = GameState.player;
            /*
             * Load the Hero
             */
            hero.load("hero" + n, n);
            hero.frames[n] = new ResourceLoader[4];
            hero.loadImages(n);
            hero.visible = true;
        }
        GameState.player.copyFrameIndex();
        return GameState.player;
    }

    /**
     * Resets progress to a new game: empty inventories, HP and mana set to 30000, then fields read
     * in order from the init resource. The stream layout is a short level, an int gold, a byte
     * count of (slot, id) equipment pairs, a byte count of (type, id, count) items and a byte
     * count of (type, id) action-bar pairs; reading out of this order shifts every later field.
     */
    private void loadData() {
        if (GameState.player == null) {
            GameState.player = new Hero();
        }
        
        // One zeroed row per type so lookups and the empty-last-row check in addItem work before
        // any item is added.
        GameState.pendingEvents = new short[7][1][3];
        GameState.equipment = new short[5][];
        GameState.slotTable = new int[4][3];
        GameState.selectedSlot = -1;
        GameState.exp = 0;
        // Set directly, so maxMana does not bound mana here.
        GameState.player.hp = 30000;
        GameState.mana = 30000;
        for (byte b = 0; b < GameState.slotTable.length; ++b) {
            GameState.slotTable[b][0] = -1;
        }
        GameState.learnedSkills = 0;
        GameData.partyJoined = new boolean[10];
        GameCanvas.reservedSlots = new short[5][4];
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/d/init.hy"));
        try {
            GameState.level = dataInputStream.readShort();
            GameState.gold = dataInputStream.readInt();
            // Each pair is placed by its slot value, which must lie between 0 and 4.
            for (byte byte1 = dataInputStream.readByte(), b2 = 0; b2 < byte1; ++b2) {
                final short n = dataInputStream.readShort();
                final short n2 = dataInputStream.readShort();
                GameState.equipment[n] = GameData.createItem(n, n2, 1);
            }
            // Slots the resource does not fill get a zeroed array, which equip reads as empty.
            for (byte b3 = 0; b3 < GameState.equipment.length; ++b3) {
                if (GameState.equipment[b3] == null) {
                    GameState.equipment[b3] = new short[4];
                }
            }
            /*
             * This reads all the starting items
             */
            for (byte byte2 = dataInputStream.readByte(), b4 = 0; b4 < byte2; ++b4) {
                // Java evaluates arguments left to right, so the three shorts are read as type,
                // id, count.
                this.addItem(GameData.createItem(dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort()));
            }
            // A fresh bar each time; slots beyond the count read keep type 0 and cooldown 0.
            GameState.actionBar = new short[4][3];
            /*
             * Action bar slots
             */
            for (byte byte3 = dataInputStream.readByte(), b5 = 0; b5 < byte3; ++b5) {
                // At most four pairs fit the bar.
                GameState.actionBar[b5][0] = dataInputStream.readShort();
                GameState.actionBar[b5][1] = dataInputStream.readShort();
            }
            /*
             * Close stream
             */
            dataInputStream.close();
        }
        catch (IOException ex) {}
        // A read failure is swallowed: values read before it stay, the rest keep their earlier
        // values, and newGame still runs.
        GameData.getInstance().newGame();
    }

    /**
     * Applies n levels at once, reloads stats, then adds 99999 HP and refills mana to maxMana.
     * Gaining levels plays animation 6 and queues hint 3; losing levels clears experience; n = 0
     * only reloads and refills.
     */
    public static void addLevel(final int n) {
        GameState.level += n;
        GameState.player.loadStats();
        GameState.player.adjustHp(99999);
        addMana(GameState.maxMana);
        if (n > 0) {
            EffectPool.getInstance().spawnAnimation(GameState.player, 6);
            GameCanvas.getInstance().enqueueHint(new short[] { 3 });
            return;
        }
        if (n < 0) {
            GameState.exp = 0;
        }
    }

    /**
     * Each point of n is worth 50 experience. Example at level 1 with 0 exp: addExp(1) gives 50,
     * which covers the 25 needed, so the hero reaches level 2 with 25 left, below the 70 needed
     * next. Nothing is gained at level 200.
     */
    public static void addExp(final int n) {
        if (GameState.level < 200) {
            GameState.exp += n * 50;
            // A negative n can drain experience but never takes a level away.
            if (GameState.exp < 0) {
                GameState.exp = 0;
            }
            // Loops so one large gain can cross several levels in a single call.
            while (GameState.level < 200) {
                final int expNeeded = expNeeded();
                if (GameState.exp < expNeeded) {
                    return;
                }
                GameState.exp -= expNeeded;
                addLevel(1);
            }
        }
    }

    /**
     * Needs 10*L*L + 15*L for current level L; level 3 needs 90 + 45 = 135. At level 0 it is 0, so
     * addExp levels up at once.
     */
    public static int expNeeded() {
        return 10 * GameState.level * GameState.level + 15 * GameState.level;
    }

    /**
     * Clamps to [0, maxMana]; adding maxMana from any value refills completely.
     */
    public static void addMana(final int n) {
        GameState.mana += n;
        if (GameState.mana > GameState.maxMana) {
            GameState.mana = GameState.maxMana;
            return;
        }
        if (GameState.mana < 0) {
            GameState.mana = 0;
        }
    }

    /**
     * All or nothing: with 30 gold, addGold(-50) would give -20 and is ignored, leaving 30.
     */
    public static void addGold(final int n) {
        final int value = GameState.gold + n;
        if (value >= 0) {
            GameState.gold = value;
        }
    }

    /**
     * Stores type and id in slot n and clears its cooldown so the slot works right away; values
     * are truncated to short.
     */
    public static void setActionSlot(final int n, final int n2, final int n3) {
        GameState.actionBar[n][0] = (short) n2;
        GameState.actionBar[n][1] = (short) n3;
        GameState.actionBar[n][2] = 0;
    }

    /**
     * itemStats[n][n2][5] is the effect count; effect i keeps its code at 6 + 2i and its value at
     * 7 + 2i, so effect 1 uses indices 8 and 9. Only code 17 acts here, adjusting HP by the value.
     * One item is consumed afterwards whether or not an effect applied.
     */
    public final void useItem(final int n, final int n2) {
        for (int i = 0; i < GameData.itemStats[n][n2][5]; ++i) {
            switch (GameData.itemStats[n][n2][6 + (i << 1)]) {
                case 17: {
                    GameState.player.adjustHp(GameData.itemStats[n][n2][7 + (i << 1)]);
                    break;
                }
            }
        }
        this.consume(n, n2, 1);
    }

    /**
     * Selection sort of category n: rows with a larger first entry come first, ties go to the
     * smaller id. Every filled row of a category carries that category's type and empty rows carry
     * 0, so for a positive type the filled rows end up ordered by id with empty rows at the end.
     */
    private static void sortEvents(final int n) {
        for (int i = 0; i < GameState.pendingEvents[n].length - 1; ++i) {
            int n2 = i;
            for (int n3 = i + 1; n3 < GameState.pendingEvents[n].length; ++n3) {
                if (GameState.pendingEvents[n][n3][0] > GameState.pendingEvents[n][n2][0] || (GameState.pendingEvents[n][n3][0] == GameState.pendingEvents[n][n2][0] && GameState.pendingEvents[n][n3][1] < GameState.pendingEvents[n][n2][1])) {
                    n2 = n3;
                }
            }
            if (n2 != i) {
                final short[] array = GameState.pendingEvents[n][i];
                GameState.pendingEvents[n][i] = GameState.pendingEvents[n][n2];
                GameState.pendingEvents[n][n2] = array;
            }
        }
    }

    /**
     * array is [type, id, count] and is stored itself, not copied, so the caller must not reuse
     * it. Type 5 stacks onto an existing row with the same id; type 6 goes to gold; every other
     * type, and an unmatched type 5, takes its own row.
     */
    public final void addItem(final short[] array) {
        boolean b = false;
        short[][] array2 = null;
        switch (array[0]) {
            case 5: {
                for (int i = 0; i < GameState.pendingEvents[(int) array[0]].length; ++i) {
                    if (array[0] == GameState.pendingEvents[(int) array[0]][i][0] && array[1] == GameState.pendingEvents[(int) array[0]][i][1]) {
                        GameState.pendingEvents[(int) array[0]][i][2] += array[2];
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    break;
                }
                return;
            }
            case 6: {
                addGold(array[2]);
                return;
            }
        }
        // Sorting keeps empty rows last, so an empty last row means there is room.
        if (GameState.pendingEvents[(int) array[0]][GameState.pendingEvents[(int) array[0]].length - 1][0] == 0) {
            GameState.pendingEvents[(int) array[0]][GameState.pendingEvents[(int) array[0]].length - 1] = array;
            sortEvents(array[0]);
            return;
        }
        // Grows by five rows: a full category of 1 row becomes 6, the new item lands at index 1
        // and four zeroed rows follow until the sort.
        array2 = new short[GameState.pendingEvents[(int) array[0]].length + 5][3];
        System.arraycopy(GameState.pendingEvents[(int) array[0]], 0, array2, 0, GameState.pendingEvents[(int) array[0]].length);
        array2[GameState.pendingEvents[(int) array[0]].length] = array;
        GameState.pendingEvents[(int) array[0]] = array2;
        sortEvents(array[0]);
    }

    /**
     * Compares against getCount, so for types that do not stack only the first matching row
     * counts.
     */
    public final boolean hasEnough(final int n, final int n2, final int n3) {
        return n3 <= getCount(n, n2);
    }

    /**
     * Type 6 reports gold; other types return the count of the first row matching type and id, or
     * 0.
     */
    public static int getCount(final int n, final int n2) {
        switch (n) {
            case 6: {
                return GameState.gold;
            }
            default: {
                for (int i = 0; i < GameState.pendingEvents[n].length; ++i) {
                    if (n == GameState.pendingEvents[n][i][0] && n2 == GameState.pendingEvents[n][i][1]) {
                        return GameState.pendingEvents[n][i][2];
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Takes n3 of an item from one row that holds at least that many; counts spread over several
     * rows are not added together. Gold (type 6) only drops if the whole amount is there.
     */
    public final boolean consume(final int n, final int n2, final int n3) {
        switch (n) {
            case 6: {
                if (GameState.gold >= n3) {
                    addGold(-n3);
                    return true;
                }
                return false;
            }
            default: {
                for (int i = 0; i < GameState.pendingEvents[n].length; ++i) {
                    if (n == GameState.pendingEvents[n][i][0] && n2 == GameState.pendingEvents[n][i][1] && n3 <= GameState.pendingEvents[n][i][2]) {
                        // Example: consuming 3 from a row holding 3 leaves 0, so the row is
                        // replaced by an empty one and resorted to the end.
                        GameState.pendingEvents[n][i][2] -= (short) n3;
                        if (GameState.pendingEvents[n][i][2] == 0) {
                            GameState.pendingEvents[n][i] = new short[4];
                            sortEvents(n);
                        }
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * The item's type doubles as its equipment slot, so it must be below 5. Whatever was in the
     * slot goes back to the inventory first, the new item is stored, a type-1 item rebuilds the
     * weapon script, and then the row leaves the inventory and stats are reloaded.
     */
    public final void equip(final short[] array) {
        if (GameState.equipment[array[0]][0] != 0) {
            this.addItem(GameState.equipment[array[0]]);
        }
        GameState.equipment[array[0]] = array;
        // startBattle reads equipment[1][1], so it must come after the store above.
        switch (GameState.equipment[array[0]][0]) {
            case 1: {
                startBattle();
                break;
            }
        }
        final short n = array[0];
        for (int i = 0; i < GameState.pendingEvents[n].length; ++i) {
            // Array equals is identity, so only the very array held in the inventory is removed;
            // an equal copy leaves the inventory unchanged.
            if (GameState.pendingEvents[n][i].equals(array)) {
                /*
                 * Remove item from events
                 */
                GameState.pendingEvents[n][i] = new short[4];
                sortEvents(n);
                break;
            }
        }
        GameState.player.loadStats();
    }

    public final void updateAuto() {
        this.processInput();
        // The check runs on a call where timer is 0 or less and resets it to 50; it then counts
        // down one per call, so checks come 51 calls apart.
        if (this.timer <= 0) {
            short n = -1;
            int n2 = 300000;
            /*
             * Use the cheapest potion automatically when HP is below 30%
             */
            if (GameState.player.hp < GameState.player.getStatBonus((byte) 5) * 3 / 10) {
                // Stops at the first empty row, relying on sortEvents having moved empty rows to
                // the end.
                for (int i = 0; i < GameState.pendingEvents[5].length && GameState.pendingEvents[5][i][0] != 0; ++i) {
                    // Only items whose entry 4 is 0 qualify; among them the one with the smallest
                    // entry 7 wins, and that value is the amount healed.
                    if (GameData.itemStats[GameState.pendingEvents[5][i][0]][GameState.pendingEvents[5][i][1]][4] == 0) {
                        if (GameData.itemStats[GameState.pendingEvents[5][i][0]][GameState.pendingEvents[5][i][1]][7] < n2) {
                            n2 = GameData.itemStats[GameState.pendingEvents[5][i][0]][GameState.pendingEvents[5][i][1]][7];
                            n = GameState.pendingEvents[5][i][1];
                        }
                    }
                }
                if (n != -1) {
                    GameState.player.adjustHp(n2);
                    this.consume(5, n, 1);
                    EffectPool.getInstance().spawnAnimation(GameState.player, 5);
                    GameCanvas.getInstance().enqueueHint(new short[] { 2 });
                    this.alertShown = true;
                }
                else if (this.alertShown) {
                    GameCanvas.getInstance().enqueueHint(new short[] { 6 });
                    this.alertShown = false;
                }
            }
            this.timer = 50;
        }
        else {
            --this.timer;
        }
        // findTarget sets at most one of target and lastTarget, so only one of the branches below
        // acts per call.
        if (this.findTarget(GameState.player, GameState.player.posX, GameState.player.posY) != -1) {
            if (GameState.player.lastTarget != null) {
                // A type 2 sprite fires its event on every call while it stays in reach.
                ScriptRunner2.getInstance().triggerEvent(GameState.player.lastTarget.id);
            }
            /*
             * Captions for the chest or character in reach
             */
            if (GameState.player.target != null) {
                // Captions are skipped while a dialog is up; type 4 is a chest and type 5 a
                // character named from npcNames.
                switch (GameState.player.target.type) {
                    case 4: {
                        if (!GameCanvas.showDialog) {
                            final Chest chest;
                            if ((chest = (Chest) GameState.player.target).isFirstKind) {
                                TextTyper.getInstance().showCaption("\u4e0a\u9501\u5b9d\u7bb1", 10);
                                return;
                            }
                            if (!chest.isSecondKind) {
                                TextTyper.getInstance().showCaption("\u5b9d\u7bb1", 10);
                                return;
                            }
                            // A chest that is neither first nor not-second kind opens by itself
                            // the first time it comes in reach; the opened flag stops the loot
                            // repeating.
                            if (!GameData.opened[chest.id]) {
                                TextTyper.getInstance().showCaption("\u9f99\u9b42", 10);
                                GameData.spawnLoot(chest.variant, chest);
                                EffectPool.getInstance().spawnAnimation(chest, 7);
                                GameData.opened[chest.id] = true;
                                return;
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (!GameCanvas.showDialog) {
                            TextTyper.getInstance().showCaption(GameData.npcNames[GameState.player.target.id], 10);
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Global keys come first: 4096 and 8192 switch the canvas state and end the call, while 512
     * switches to state 3 but lets handling continue. A positive statusEffects[1][0] blocks
     * everything after that.
     */
    private void processInput() {

        if (MainCanvas.consumeKey(4096) && !MainCanvas.getInstance().effectActive) {
            GameCanvas.getInstance().setState(2);
            return;
        }
        if (MainCanvas.consumeKey(8192)) {
            GameScreen.getInstance().reset();
            GameCanvas.requestRedraw();
            GameCanvas.getInstance().setState(7);
            return;
        }
        if (MainCanvas.consumeKey(512)) {
            GameScreen.getInstance().refresh();
            GameCanvas.getInstance().setState(3);
        }
        if (GameState.player.statusEffects[1][0] > 0) {
            return;
        }
        // Key 1024 is consumed and dropped so it cannot stay pending.
        MainCanvas.consumeKey(1024);
        stateSwitch:
        switch (GameState.state) {
            case 0: {
                // Keys 8, 4, 2 and 1 map to directions 0 to 3 in that priority; with none held the
                // idle sequence is set.
                if (MainCanvas.isKeyDown(8)) {
                    GameState.player.setDirection((byte) 0);
                    GameState.player.setSequence(GameState.player.getActionSequence(1));
                    GameState.player.resetMove();
                }
                else if (MainCanvas.isKeyDown(4)) {
                    GameState.player.setDirection((byte) 1);
                    GameState.player.setSequence(GameState.player.getActionSequence(1));
                    GameState.player.resetMove();
                }
                else if (MainCanvas.isKeyDown(2)) {
                    GameState.player.setDirection((byte) 2);
                    GameState.player.setSequence(GameState.player.getActionSequence(1));
                    GameState.player.resetMove();
                }
                else if (MainCanvas.isKeyDown(1)) {
                    GameState.player.setDirection((byte) 3);
                    GameState.player.setSequence(GameState.player.getActionSequence(1));
                    GameState.player.resetMove();
                }
                else {
                    GameState.player.setSequence(GameState.player.getActionSequence(0));
                }
                // The chest and character handling repeats in pendingMode 3, mode 1, the default
                // branch and state 2: an unopened first-kind chest asks for a purchase and ends
                // input handling, any other unopened chest drops loot and is marked opened, and a
                // character runs its trigger check.
                switch (GameState.pendingMode) {
                    case 3: {
                        if (MainCanvas.isKeyDown(16) && GameState.player.target != null) {
                            switch (GameState.player.target.type) {
                                case 4: {
                                    if (GameData.opened[GameState.player.target.id]) {
                                        break;
                                    }
                                    final Chest chest;
                                    if ((chest = (Chest) GameState.player.target).isFirstKind) {
                                        GameCanvas.getInstance().askPurchase(chest);
                                        break stateSwitch;
                                    }
                                    GameData.spawnLoot(chest.variant, chest);
                                    EffectPool.getInstance().spawnAnimation(chest, 7);
                                    GameData.opened[chest.id] = true;
                                    break;
                                }
                                case 5: {
                                    ScriptRunner2.getInstance().checkTrigger(GameState.player.target.type, GameState.player.target.id);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (MainCanvas.isKeyDown(16) && GameState.player.target != null) {
                            switch (GameState.player.target.type) {
                                case 4: {
                                    if (GameData.opened[GameState.player.target.id]) {
                                        break;
                                    }
                                    final Chest chest;
                                    if ((chest = (Chest) GameState.player.target).isFirstKind) {
                                        GameCanvas.getInstance().askPurchase(chest);
                                        break stateSwitch;
                                    }
                                    GameData.spawnLoot(chest.variant, chest);
                                    EffectPool.getInstance().spawnAnimation(chest, 7);
                                    GameData.opened[chest.id] = true;
                                    break;
                                }
                                case 5: {
                                    ScriptRunner2.getInstance().checkTrigger(GameState.player.target.type, GameState.player.target.id);
                                    break;
                                }
                            }
                        }
                        /*
                         * Skill key runs the script of the selected item
                         */
                        if (MainCanvas.isKeyDown(GameState.skillKeyMask)) {
                            GameCanvas.getInstance().setState(6);
                            ScriptRunner2.getInstance().jumpToLabel(GameState.selectedItem);
                            break;
                        }
                        break;
                    }
                    default: {
                        // b stays true when the key finds no chest or character, which starts the
                        // mainProc attack; after an interaction the key is consumed so it does not
                        // also attack.
                        boolean b = false;
                        if (MainCanvas.isKeyDown(16)) {
                            b = true;
                            if (GameState.player.target != null) {
                                switch (GameState.player.target.type) {
                                    case 4: {
                                        b = false;
                                        if (GameData.opened[GameState.player.target.id]) {
                                            break;
                                        }
                                        final Chest chest;
                                        if ((chest = (Chest) GameState.player.target).isFirstKind) {
                                            GameCanvas.getInstance().askPurchase(chest);
                                            break stateSwitch;
                                        }
                                        GameData.spawnLoot(chest.variant, chest);
                                        EffectPool.getInstance().spawnAnimation(chest, 7);
                                        GameData.opened[chest.id] = true;
                                        break;
                                    }
                                    case 5: {
                                        b = false;
                                        ScriptRunner2.getInstance().checkTrigger(GameState.player.target.type, GameState.player.target.id);
                                        break;
                                    }
                                }
                            }
                            if (b) {
                                this.setState((byte) 1);
                            }
                            else {
                                MainCanvas.consumeKey(16);
                            }
                        }
                        boolean b2 = false;
                        short n = 0;
                        // Only the first pressed slot key is consumed; others stay pending for the
                        // next call.
                        for (byte b3 = 0; b3 < GameState.keyMasks.length; ++b3) {
                            if (MainCanvas.consumeKey(GameState.keyMasks[b3])) {
                                b2 = true;
                                n = (short) b3;
                                break;
                            }
                        }
                        if (b2) {
                            // A slot still cooling down only produces a hint, and only for skills.
                            if (GameState.actionBar[n][2] == 0) {
                                switch (GameState.actionBar[n][0]) {
                                    case 5: {
                                        if (getInstance().hasEnough(5, GameState.actionBar[n][1], 1)) {
                                            GameState.player.adjustHp(GameData.itemStats[5][GameState.actionBar[n][1]][7]);
                                            getInstance().consume(5, GameState.actionBar[n][1], 1);
                                            EffectPool.getInstance().spawnAnimation(GameState.player, 5);
                                            if (getCount(5, GameState.actionBar[n][1]) == 0) {
                                                /*
                                                 * Check if item is finished, if not, set delay
                                                 */
                                                GameState.actionBar[n][2] = 0;
                                            }
                                            else {
                                                // The delay is shared: every potion slot on the bar
                                                // gets 50, not just the one pressed.
                                                for (byte b4 = 0; b4 < GameState.actionBar.length; ++b4) {
                                                    if (GameState.actionBar[b4][0] == 5) {
                                                        GameState.actionBar[b4][2] = 50;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                    case 8: {
                                        // skillInfo columns used here: 0 script label, 2 base
                                        // bonus, 3 per-level bonus, 4 mana cost, 6 cooldown.
                                        if (GameState.mana >= GameData.skillInfo[GameState.actionBar[n][1]][4]) {
                                            // Every slot holding the same skill shares its
                                            // cooldown.
                                            for (byte b5 = 0; b5 < GameState.actionBar.length; ++b5) {
                                                if (GameState.actionBar[b5][0] == 8 && GameState.actionBar[b5][1] == GameState.actionBar[n][1]) {
                                                    GameState.actionBar[b5][2] = GameData.skillInfo[GameState.actionBar[n][1]][6];
                                                }
                                            }
                                            // Mana is not spent while ShopMenu.isItemCapped()
                                            // returns true.
                                            if (!ShopMenu.isItemCapped()) {
                                                GameState.mana -= GameData.skillInfo[GameState.actionBar[n][1]][4];
                                            }
                                            // Adds base + (level - 1) * step to stats[7]; base 20
                                            // and step 5 at level 3 give 30.
                                            GameState.player.stats[7] += (GameData.skillInfo[GameState.actionBar[n][1]][2] + (GameState.heroLevels[GameState.actionBar[n][1]] - 1) * GameData.skillInfo[GameState.actionBar[n][1]][3]);
                                            // setState(3) creates idleProc on first use, so it
                                            // must run before the jump.
                                            this.setState((byte) 3);
                                            this.idleProc.jumpToLabel((byte) GameData.skillInfo[GameState.actionBar[n][1]][0]);
                                            break;
                                        }
                                        GameCanvas.getInstance().enqueueHint(new short[] { 0 });
                                        break;
                                    }
                                }
                                break;
                            }
                            // Skills still cooling down show hint 1; potions give no hint.
                            switch (GameState.actionBar[n][0]) {
                                case 8: {
                                    GameCanvas.getInstance().enqueueHint(new short[] { 1 });
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // When the script ends control returns to state 0 and input is handled again in
                // the same call, so that call still reacts to keys.
                if (!this.mainProc.runScript()) {
                    this.setState((byte) 0);
                    this.processInput();
                    return;
                }
                break;
            }
            case 2: {
                // Unlike states 1 and 3, this case carries on after the script ends, so the
                // interaction key is still checked in the same call.
                if (!this.secondaryProc.runScript()) {
                    this.setState((byte) 0);
                    this.secondaryProc.dispose();
                    this.secondaryProc = null;
                    this.processInput();
                }
                if (!MainCanvas.isKeyDown(16) || GameState.player.target == null) {
                    break;
                }
                switch (GameState.player.target.type) {
                    case 4: {
                        if (GameData.opened[GameState.player.target.id]) {
                            break stateSwitch;
                        }
                        final Chest chest;
                        if ((chest = (Chest) GameState.player.target).isFirstKind) {
                            GameCanvas.getInstance().askPurchase(chest);
                            break stateSwitch;
                        }
                        GameData.spawnLoot(chest.variant, chest);
                        EffectPool.getInstance().spawnAnimation(chest, 7);
                        GameData.opened[chest.id] = true;
                        break;
                    }
                    case 5: {
                        ScriptRunner2.getInstance().checkTrigger(GameState.player.target.type, GameState.player.target.id);
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (!this.idleProc.runScript()) {
                    this.setState((byte) 0);
                    GameState.player.loadStats();
                    this.processInput();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Queues a hint for a change: type 6 sends [5, n3], any other type sends [4, n, n2, n3], each
     * truncated to short.
     */
    public static void sendCommand(final int n, final int n2, final int n3) {
        switch (n) {
            case 6: {
                GameCanvas.getInstance().enqueueHint(new short[] { 5, (short) n3 });
                return;
            }
            default: {
                GameCanvas.getInstance().enqueueHint(new short[] { 4, (short) n, (short) n2, (short) n3 });
            }
        }
    }

    /*
     * Finds the first visible sprite in reach of the hero and stores it as
     * target or last target; returns its index or -1
     */
    private int findTarget(final Hero hero, final int n, final int n2) {
        // Both are cleared first so a sprite out of reach stops being a target; the returned value
        // is a position in visibleOrder, not a sprite index.
        hero.target = null;
        hero.lastTarget = null;
        for (int i = 0; i < GameCanvas.visibleCount; ++i) {
            // Type 2 goes to lastTarget, types 4 and 5 to target, other types are ignored, and the
            // first match in visible order wins.
            switch (GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]].type) {
                case 2: {
                    if (hero.isInRange(n, n2, GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]])) {
                        hero.lastTarget = GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]];
                        return i;
                    }
                    continue;
                }
                case 4: {
                    if (hero.isInRange(n, n2, GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]])) {
                        hero.target = GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]];
                        return i;
                    }
                    continue;
                }
                case 5: {
                    if (hero.isInRange(n, n2, GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]])) {
                        hero.target = GameCanvas.sprites[GameCanvas.getInstance().visibleOrder[i]];
                        return i;
                    }
                    continue;
                }
            }
        }
        return -1;
    }

    /**
     * Entering 3 creates idleProc if needed; entering 1 rewinds mainProc to label 0, which needs
     * startBattle to have run.
     */
    public final void setState(final byte state) {
        GameState.state = state;
        switch (state) {
            case 3: {
                if (this.idleProc == null) {
                    this.idleProc = new ScriptRunner(GameState.player, 0);
                }
                break;
            }
            case 1: {
                this.resetSubProc();
                return;
            }
        }
    }

    public final void resetSubProc() {
        this.mainProc.jumpToLabel((byte) 0);
    }

    /**
     * Rebuilds the weapon script from the id in equipment slot 1; weapon data loads on first use.
     */
    public final void startBattle() {
        if (this.mainProc != null) {
            this.mainProc.dispose();
            this.mainProc = null;
        }
        if (GameData.weaponData == null) {
            GameData.loadWeapons();
        }
        this.mainProc = new ScriptRunner(GameState.player, GameData.weaponData[GameState.equipment[1][1]][2]);
    }

    /**
     * Starts a script at n from label 0 and hands input to it through state 2.
     */
    public final void startSecondary(final int n) {
        this.secondaryProc = new ScriptRunner(GameState.player, n);
        this.secondaryProc.jumpToLabel((byte) 0);
        this.setState((byte) 2);
    }

    static {
        // Defaults in place before loadData, which replaces inventory, equipment, gold, mana and
        // experience.
        flag = false;
        GameState.state = 0;
        keyMasks = new short[] { 32, 64, 128, 256 };
        GameState.heroLevels = null;
        GameState.selectedSlot = -1;
        GameState.actionBar = new short[4][3];
        GameState.instance = null;

        GameState.equipment = new short[5][];
        // Inner rows start null here; loadData swaps in zeroed rows.
        GameState.pendingEvents = new short[7][1][];
        GameState.gold = 1000;
        GameState.mana = 500;
        GameState.maxMana = 200;
        GameState.exp = 0;
        GameState.selectedItem = 0;
        GameState.pendingMode = -1;
    }
}
