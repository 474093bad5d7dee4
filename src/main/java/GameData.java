// GameData: the global game tables (/d/gd.hy) and the item tables (/d/i.hy, /d/task.hy, /d/we.hy, /d/es.hy), the stage-load steps, the script/quest state and the two save slots (RecordStore "s21"/"s22").
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game's static tables and per-game state, and carries out the steps of loading a stage
 * and of saving or loading a slot. init reads /d/gd.hy once in a fixed field order, loads the
 * shared UI images and reads each slot's summary record. The item, quest-text, weapon and enemy
 * tables load on demand. The stage steps depend on each other: loadStage uses the start point that
 * loadDefaults or load may set, loadObjects needs the sheets from loadResources and the records
 * from prepareStage, and initStage scans the sprites that loadObjects made. A save keeps a short
 * summary in record 1 and the full state in record 2, written and read in the same order.
 */
public final class GameData {
    private static GameData instance;
    public static short[][] heroStats;
    public static short[][] actionParams;
    public static short[][] monsterStats;
    public static short[][] moveTable;
    public static short[][] skillInfo;
    public static short[][] skillNames;
    public static short[][] skillStats;
    public static short[][] buffTable;
    public static short[][] summonStats;
    public static short[][][] spawnTable;
    public static short[][][] shopStock;
    public static short[][] partyData;
    public static short[][] slotNames;
    public static short[][] questNames;
    public static short[][] questTexts;
    public static String[] heroNames;
    public static String[] enemyNames;
    public static String[] npcNames;
    public static short[][][] itemStats;
    public static short[][][] itemNames;
    public static short[][] itemTexts;
    /**
     * Colour per grade index, looked up by getColor and filled in the static block.
     */
    private static int[] palette;
    public static byte[][] weaponData;
    public static byte[][][] enemyData;
    private static short[][] stages; // per stage: startX, startY, facing, minLevel, maxLevel, sheet ids...
    private static String[] stageTitles;
    /**
     * Sizes of flags and opened for a new game, read from the head of gd.hy.
     */
    private static int flagCount;
    private static int chestCount;

    public static int[] flags;
    public static boolean[] opened;
    public static boolean[] partyJoined;
    public static int saveSlot;
    public static int[][] slotInfo = new int[2][3]; // per slot: exists, stage id, level
    public static int stageId;
    public static int leaderId;
    public static int startX;
    public static int startY;
    public static int startFacing; // facing of the hero at the start point
    public static String stageTitle;
    public static int minLevel;
    public static int maxLevel;
    public static int pendingX; // exit of script opcode 16 or the world-map choice: x, y, stage
    public static int pendingY;
    /**
     * -1 means no exit is pending. loadDefaults consumes any other value and sets it back to -1.
     */
    public static byte pendingStage = -1;
    public static byte pendingAction;
    private static boolean hasStart; // startX/startY/startFacing are already set for the next stage load

    public static Sprite effectSprite;
    public static ImageLoader uiSprites;
    public static Image[] images;
    private static Sprite[] sheets; // sheets of the current stage (/o/s<id>), held by EmptyStage objects with id = sheet id
    private static byte[][] objects; // object records of the current stage

    private GameData() {
    }

    public static GameData getInstance() {
        if (GameData.instance == null) {
            GameData.instance = new GameData();
        }
        return GameData.instance;
    }

    public static void init() {
        final DataInputStream dataInputStream = new DataInputStream(getInstance().getClass().getResourceAsStream("/d/gd.hy"));
        try {
            // The reads must follow the file layout exactly, because any read out of order shifts
            // every later table.
            GameData.flagCount = dataInputStream.readShort();
            GameData.chestCount = dataInputStream.readShort();
            GameData.heroStats = MathUtil.readTable(dataInputStream);
            GameData.actionParams = MathUtil.readTable(dataInputStream);
            GameData.monsterStats = MathUtil.readTable(dataInputStream);
            GameData.moveTable = MathUtil.readTable(dataInputStream);
            GameData.skillInfo = MathUtil.readTable(dataInputStream);
            GameData.skillNames = MathUtil.readTable(dataInputStream);
            GameData.skillStats = MathUtil.readTable(dataInputStream);
            GameData.buffTable = MathUtil.readTable(dataInputStream);
            GameData.summonStats = MathUtil.readTable(dataInputStream);
            // Nested tables are stored as a short count followed by that many tables.
            GameData.spawnTable = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < GameData.spawnTable.length; ++i) {
                GameData.spawnTable[i] = MathUtil.readTable(dataInputStream);
            }
            GameData.shopStock = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < GameData.shopStock.length; ++i) {
                GameData.shopStock[i] = MathUtil.readTable(dataInputStream);
            }
            GameData.partyData = MathUtil.readTable(dataInputStream);
            GameData.slotNames = MathUtil.readTable(dataInputStream);
            GameData.questNames = MathUtil.readTable(dataInputStream);
            GameData.questTexts = MathUtil.readTable(dataInputStream);
            GameData.heroNames = MathUtil.readStrings(dataInputStream);
            GameData.enemyNames = MathUtil.readStrings(dataInputStream);
            GameData.npcNames = MathUtil.readStrings(dataInputStream);
            GameData.stages = MathUtil.readTable(dataInputStream);
            GameData.stageTitles = MathUtil.readStrings(dataInputStream);
            // An IOException stops the reads here, and every table not yet read stays null.
            dataInputStream.close();
        }
        catch (IOException ex) {}
        GameData.effectSprite = AnimatedSprite.load("/u/ef");
        GameData.uiSprites = ImageLoader.load("/u/hud");
        GameData.images = new Image[7];
        for (int i = 0; i < GameData.images.length; ++i) {
            GameData.images[i] = MathUtil.loadImage("/u/n" + i);
        }
        // Only the summary record 1 of each save is read, enough to list the slots without loading
        // the full state. A missing store or bad record marks the slot empty.
        for (int i = 0; i < 2; ++i) {
            try {
                final RecordStore recordStore = RecordStore.openRecordStore((i == 0) ? "s21" : "s22", false);
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                recordStore.closeRecordStore();
                // The layout is an exists byte, then stage id and level as shorts, matching the
                // array built in saveGame.
                GameData.slotInfo[i][0] = in.readByte();
                GameData.slotInfo[i][1] = in.readShort();
                GameData.slotInfo[i][2] = in.readShort();
            }
            catch (Exception ex) {
                GameData.slotInfo[i][0] = 0;
            }
        }
    }

    // new game: the per-game state GameState.loadData does not set
    public final void newGame() {
        // The sizes come from the gd.hy header, and Java's default values start every flag at 0
        // and every chest closed.
        GameData.flags = new int[GameData.flagCount];
        GameData.opened = new boolean[GameData.chestCount];
        // One level byte per row of skillInfo.
        GameState.heroLevels = new byte[GameData.skillInfo.length];
        GameState.player.typeIndex = 0;
        GameData.stageId = 0;
        // With hasStart false, loadStage takes the stage's own default start point.
        GameData.hasStart = false;
        GameData.pendingStage = -1;
    }

    // every stage load: a pending exit (script opcode 16) or world-map choice becomes the stage to load and its start point
    public static void loadDefaults() {
        if (GameData.pendingStage >= 0) {
            GameData.stageId = GameData.pendingStage;
            GameData.startX = GameData.pendingX;
            GameData.startY = GameData.pendingY;
            // startFacing takes the hero's moveMode as it stands when the exit is taken.
            GameData.startFacing = GameState.player.moveMode;
            GameData.hasStart = true;
            GameData.pendingStage = -1;
        }
    }

    public static void loadStage(final int n) {
        final short[] array = GameData.stages[n];
        // A start point already set by loadDefaults or load wins over the stage row. The flag is
        // then cleared, so the following load falls back to the row unless it is set again.
        if (!GameData.hasStart) {
            GameData.startX = array[0];
            GameData.startY = array[1];
            GameData.startFacing = array[2];
        }
        GameData.hasStart = false;
        GameData.minLevel = array[3];
        GameData.maxLevel = array[4];
        GameData.stageTitle = GameData.stageTitles[n];
        GameData.leaderId = n;
        MapManager.getInstance().load(n);
    }

    public final void clearData() {
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            // The hero lives on in GameState.player across stages, so it is skipped here and every
            // other sprite is destroyed.
            if (GameCanvas.sprites[i] != GameState.player) {
                GameCanvas.sprites[i].destroy();
            }
        }
        GameCanvas.sprites = new Sprite[0];
        GameCanvas.spriteCount = 0;
        GameCanvas.visibleCount = 0;
        GameCanvas.towerCount = 0;
        GameCanvas.activeTowerCount = 0;
        // The sheets and object records are dropped too, so loadResources and prepareStage must
        // run again before loadObjects.
        GameData.sheets = null;
        GameData.objects = null;
    }

    // the sheets named by the stage row (columns 5...)
    public final void loadResources() {
        final short[] array = GameData.stages[GameData.stageId];
        // Columns 0 to 4 hold the start point, facing and level range, so a row of length 8 gives
        // three sheets.
        GameData.sheets = new Sprite[array.length - 5];
        for (int i = 0; i < GameData.sheets.length; ++i) {
            // Each EmptyStage only holds a sheet's image and frame data, and createSprite builds
            // the real objects from it.
            GameData.sheets[i] = new EmptyStage();
            MapStage.loadSheet(GameData.sheets[i], "/o/s" + array[5 + i]);
            GameData.sheets[i].image = MathUtil.loadImage("/o/s" + array[5 + i]);
            // id keeps the sheet id so that createSprite can reload the same file for plain
            // animated objects.
            GameData.sheets[i].id = array[5 + i];
        }
    }

    public final void prepareStage(final int n) {
        // The parameter, not stageId, picks the object file /o/<n>.hy.
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/o/" + n + ".hy"));
        try {
            GameData.objects = MathUtil.readBytes(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    public static void loadObjects(final int n) {
        // The array has one slot beyond the objects, room for the hero that initCharacters adds.
        GameCanvas.sprites = new Sprite[GameData.objects.length + 1];
        GameCanvas.spriteCount = 0;
        for (int i = 0; i < GameData.objects.length; ++i) {
            // Record bytes: [0] type, [1] sheet index, [2..3] x, [4..5] y and [6..7] id (each pair
            // joined by MathUtil.combine), [8] group mask, [9] data index, [10] direction, and
            // [11] bit 0 hidden and bit 1 collidable. readState then gets the whole record.
            final byte[] array = GameData.objects[i];
            // & 0xFF reads the byte unsigned, so sheet indices 128 to 255 do not turn negative.
            final Sprite sprite = createSprite(array[0], GameData.sheets[array[1] & 0xFF]);
            sprite.type = array[0];
            sprite.posX = MathUtil.combine(array[2], array[3]);
            sprite.posY = MathUtil.combine(array[4], array[5]);
            sprite.id = MathUtil.combine(array[6], array[7]);
            sprite.groupMask = array[8];
            sprite.dataIndex = array[9] & 0xFF;
            sprite.setDirection(array[10]);
            sprite.hidden = (array[11] & 0x1) != 0;
            sprite.collidable = (array[11] & 0x2) != 0;
            sprite.readState(array);
            GameCanvas.sprites[GameCanvas.spriteCount++] = sprite;
        }
    }

    // 4 chest, 7 monster, 8 boss, 2 zone (draws nothing), others (5 NPC, 3 obstacle) a plain animated sheet
    private static Sprite createSprite(final int n, final Sprite sprite) {
        switch (n) {
            case 4: {
                // Chest and SpriteTile share the sheet's image and frame arrays rather than
                // reloading them.
                return new Chest(sprite.image, sprite.regions, sprite.frameParts, sprite.sequences, sprite.boxes);
            }
            case 7:
            case 8: {
                return new SpriteTile(sprite.image, sprite.regions, sprite.frameParts, sprite.sequences, sprite.boxes);
            }
            case 2: {
                final EmptyStage emptyStage = new EmptyStage();
                emptyStage.sequences = sprite.sequences;
                emptyStage.boxes = sprite.boxes;
                return emptyStage;
            }
            default: {
                // A fresh AnimatedSprite is loaded from the sheet file by its id, and only the
                // boxes are borrowed.
                final AnimatedSprite load = AnimatedSprite.load("/o/s" + sprite.id);
                load.boxes = sprite.boxes;
                return load;
            }
        }
    }

    // the stage's creatures go into GameCanvas.towers
    public static void initStage() {
        GameCanvas.towerCount = 0;
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            if (GameCanvas.sprites[i].isCreature) {
                // Creatures are numbered in sprite-list order. towerIndex links each one back to
                // its slot, and activeTowers starts as 0, 1, 2 and so on.
                GameCanvas.towers[GameCanvas.towerCount] = (Creature) GameCanvas.sprites[i];
                GameCanvas.sprites[i].towerIndex = GameCanvas.towerCount;
                GameCanvas.activeTowers[GameCanvas.towerCount] = (short) GameCanvas.towerCount;
                ++GameCanvas.towerCount;
            }
        }
    }

    // the hero: graphics of the current bank, record, and a place in the sprite list
    public static void initCharacters() {
        GameState.loadHero(GameState.player.bank);
        // The hero gets type 6, and readState receives null because the hero has no object record.
        GameState.player.type = 6;
        GameState.player.readState(null);
        GameCanvas.getInstance().addSprite(GameState.player);
    }

    public final boolean saveGame(final String s) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
            // The field order of record 2 is shared with load, so a change must be made in both.
            out.writeShort(GameData.stageId);
            out.writeShort(GameState.player.posX);
            out.writeShort(GameState.player.posY);
            out.writeByte(GameState.player.moveMode);
            out.writeShort(GameState.level);
            out.writeInt(GameState.exp);
            out.writeInt(GameState.gold);
            out.writeInt(GameState.mana);
            out.writeInt(GameState.player.hp);
            out.writeByte(GameState.player.typeIndex);
            out.writeInt(GameState.learnedSkills);
            out.writeShort(GameState.heroLevels.length);
            out.write(GameState.heroLevels);
            out.writeShort(GameData.flags.length);
            for (int i = 0; i < GameData.flags.length; ++i) {
                out.writeInt(GameData.flags[i]);
            }
            writeFlags(out, GameData.opened);
            writeFlags(out, GameData.partyJoined);
            out.writeShort(GameData.heroStats.length);
            for (int i = 0; i < GameData.heroStats.length; ++i) {
                // Only column 2 of each heroStats row is saved. The other columns come from gd.hy.
                out.writeShort(GameData.heroStats[i][2]);
            }
            writeTable(out, GameState.equipment);
            for (int i = 0; i < GameState.pendingEvents.length; ++i) {
                writeTable(out, GameState.pendingEvents[i]);
            }
            writeTable(out, GameState.actionBar);
            for (int i = 0; i < GameState.slotTable.length; ++i) {
                // Each slotTable row is saved as exactly three ints.
                for (int j = 0; j < 3; ++j) {
                    out.writeInt(GameState.slotTable[i][j]);
                }
            }
            out.writeShort(GameState.selectedSlot);
            writeTable(out, GameCanvas.reservedSlots);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The summary is a 1 for used, then stage id and level as big-endian shorts. For
            // example, level 300 gives bytes 1 and 44, which init reads back with readShort.
            final byte[] array = { 1, (byte) (GameData.stageId >> 8), (byte) GameData.stageId, (byte) (GameState.level >> 8), (byte) GameState.level };
            final RecordStore recordStore = RecordStore.openRecordStore(s, true);
            // A new store gets records 1 and 2 by adding them in that order, and an existing store
            // is overwritten in place.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(array, 0, array.length);
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(1, array, 0, array.length);
                recordStore.setRecord(2, byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
            // Any name other than s21 updates the second slot's summary.
            final int n = s.equals("s21") ? 0 : 1;
            GameData.slotInfo[n][0] = 1;
            GameData.slotInfo[n][1] = GameData.stageId;
            GameData.slotInfo[n][2] = GameState.level;
            return true;
        }
        catch (Exception ex) {
            // slotInfo changes only after the store has been written and closed, so a failure
            // returns false and leaves the summary as it was.
            return false;
        }
    }

    public final void load(final String s) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(s, false);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(2)));
            recordStore.closeRecordStore();
            GameData.stageId = in.readShort();
            // The saved position becomes the start point, and hasStart makes the next loadStage
            // use it instead of the stage default.
            GameData.startX = in.readShort();
            GameData.startY = in.readShort();
            GameData.startFacing = in.readByte();
            GameData.hasStart = true;
            // Clearing pendingStage stops a leftover exit from redirecting the loaded game.
            GameData.pendingStage = -1;
            GameState.level = in.readShort();
            GameState.exp = in.readInt();
            GameState.gold = in.readInt();
            GameState.mana = in.readInt();
            GameState.player.hp = in.readInt();
            GameState.player.typeIndex = in.readByte();
            GameState.learnedSkills = in.readInt();
            GameState.heroLevels = new byte[in.readShort()];
            in.readFully(GameState.heroLevels);
            GameData.flags = new int[in.readShort()];
            for (int i = 0; i < GameData.flags.length; ++i) {
                GameData.flags[i] = in.readInt();
            }
            GameData.opened = readFlags(in);
            GameData.partyJoined = readFlags(in);
            // Rows are restored up to the saved count, so heroStats must have at least that many
            // rows.
            final int n = in.readShort();
            for (int i = 0; i < n; ++i) {
                GameData.heroStats[i][2] = in.readShort();
            }
            GameState.equipment = MathUtil.readTable(in);
            for (int i = 0; i < GameState.pendingEvents.length; ++i) {
                GameState.pendingEvents[i] = MathUtil.readTable(in);
            }
            GameState.actionBar = MathUtil.readTable(in);
            for (int i = 0; i < GameState.slotTable.length; ++i) {
                for (int j = 0; j < 3; ++j) {
                    GameState.slotTable[i][j] = in.readInt();
                }
            }
            GameState.selectedSlot = in.readShort();
            GameCanvas.reservedSlots = MathUtil.readTable(in);
            // This runs only when every read succeeded. A failure part way is swallowed, and
            // fields already read keep their new values.
            GameState.getInstance().startBattle();
        }
        catch (Exception ex) {}
    }

    /**
     * Layout: row count, then each row's length and values, all as shorts. This is the layout load
     * reads back with MathUtil.readTable.
     */
    private static void writeTable(final DataOutputStream dataOutputStream, final short[][] array) throws IOException {
        dataOutputStream.writeShort(array.length);
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeShort(array[i].length);
            for (int j = 0; j < array[i].length; ++j) {
                dataOutputStream.writeShort(array[i][j]);
            }
        }
    }

    private static void writeFlags(final DataOutputStream dataOutputStream, final boolean[] array) throws IOException {
        dataOutputStream.writeShort(array.length);
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeBoolean(array[i]);
        }
    }

    private static boolean[] readFlags(final DataInputStream dataInputStream) throws IOException {
        // A length prefix, then one boolean byte each, mirroring writeFlags.
        final boolean[] array = new boolean[dataInputStream.readShort()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = dataInputStream.readBoolean();
        }
        return array;
    }

    public static void loadEnemies() {
        // Loaded once. Later calls return at once while the table is non-null, and loadItemTexts
        // and loadWeapons use the same guard.
        if (GameData.enemyData != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/es.hy"));
        try {
            GameData.enemyData = MathUtil.readEnemies(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    public static void loadItemTexts() {
        if (GameData.itemTexts != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/task.hy"));
        try {
            GameData.itemTexts = MathUtil.readTable(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    public static void loadWeapons() {
        if (GameData.weaponData != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/we.hy"));
        try {
            GameData.weaponData = MathUtil.readBytes(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    public static void loadItems() {
        try {
            // Unlike the other loaders, this rereads the file on every call.
            final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/i.hy"));
            GameData.itemStats = new short[6][][];
            GameData.itemNames = new short[6][][];
            // Index 0 is a one-cell placeholder so that categories 1 to 5 index directly. In the
            // file, names and stats alternate per category.
            GameData.itemNames[0] = new short[][] { { 0 } };
            GameData.itemStats[0] = new short[][] { { 0 } };
            for (int i = 1; i < 6; ++i) {
                GameData.itemNames[i] = MathUtil.readTable(dataInputStream);
                GameData.itemStats[i] = MathUtil.readTable(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    public static int getColor(final int n, final int n2) {
        switch (n) {
            case 9: {
                // Category 9 takes its grade from summonStats column 2. Any other category uses
                // itemStats column 3, so n must be 0 to 5 there.
                return GameData.palette[GameData.summonStats[n2][2]];
            }
            default: {
                return GameData.palette[GameData.itemStats[n][n2][3]];
            }
        }
    }

    public static void spawnLoot(final int n, final Sprite sprite) {
        for (int i = 0; i < GameData.spawnTable[n].length; ++i) {
            // Each row drops on its own: the roll 0 to 999 is checked against column 3, so a value
            // of 250 gives a 25% chance.
            final int roll = MathUtil.randomRange(0, 999);
            if (roll < GameData.spawnTable[n][i][3]) {
                // The effect starts 10 to 20 units from the sprite at a random angle.
                final int distance = MathUtil.randomRange(10, 20);
                final int angle = MathUtil.randomRange(0, 359);
                // For category 6 the value passed to the effect is 1. Other categories take column
                // 0 of the item's stats row.
                final short n2 = (short) ((GameData.spawnTable[n][i][0] == 6) ? 1 : GameData.itemStats[GameData.spawnTable[n][i][0]][GameData.spawnTable[n][i][1]][0]);
                final Effect effect = EffectPool.getInstance().acquire();
                effect.init(GameScreen.tileRenderer, n2, -1, 0, 0, sprite.posX + (distance * MathUtil.sin(angle) >> 10), sprite.posY + (distance * MathUtil.cos(angle) >> 10), 14 + (i << 2), 0);
                effect.target = GameState.player;
                effect.setMode(3, -1, 2, 0, 0);
                // The amount grows with the roll: base b plus b*roll/chance, and only half that
                // extra when n2 is 6. With base 10, chance 500 and roll 250, this gives 15, or 12
                // when n2 is 6.
                final int n3 = (n2 == 6)
                        ? GameData.spawnTable[n][i][2] * roll / GameData.spawnTable[n][i][3] / 2 + GameData.spawnTable[n][i][2]
                        : GameData.spawnTable[n][i][2] * roll / GameData.spawnTable[n][i][3] + GameData.spawnTable[n][i][2];
                GameState.getInstance().addItem(createItem(GameData.spawnTable[n][i][0], GameData.spawnTable[n][i][1], n3));
                effect.setEffect(GameData.spawnTable[n][i][0], GameData.spawnTable[n][i][1], n3);
            }
        }
    }

    public static short[] createItem(final int n, final int n2, final int n3) {
        // The length is 5 plus column 4 of the stats (no extra for categories 5 and 6). With
        // column 4 = 2 the length is 7. [0] is the category, [1] the index, [2] the amount and [3]
        // starts at 0.
        final short[] array = new short[5 + ((n == 5) ? 0 : ((n == 6) ? 0 : GameData.itemStats[n][n2][4]))];
        array[0] = (short)n;
        array[1] = (short)n2;
        array[2] = (short)n3;
        array[3] = 0;
        array[4] = (short)((n == 6) ? 0 : GameData.itemStats[n][n2][4]);
        return array;
    }

    public static int getStatValue(final int n, final int n2, final int n3) {
        switch (n) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 12: {
                // For these kinds each n3 step adds a quarter of n2: n2 40 and n3 3 give 40+30=70.
                // Other kinds add 3 per step: 40+9=49.
                return n2 + (n3 * n2 >> 2);
            }
            default: {
                return n2 + n3 * 3;
            }
        }
    }

    public static int getEnhanceCost(final int n, final int n2, final int n3) {
        // Cubic in n3, plus grade (column 3) and column 1 terms. n3 2, grade 1 and column 1 = 10
        // give 800+1600+150=2550.
        return n3 * n3 * n3 * 100 + 800 * (GameData.itemStats[n][n2][3] + 1) + 15 * GameData.itemStats[n][n2][1];
    }

    public static int getSocketCost(final int n, final int n2, final int n3) {
        // n3 1 leaves only the grade term, so grade 0 costs 200. n3 3 adds 120*4=480.
        return 120 * (n3 - 1) * (n3 - 1) + 200 * (GameData.itemStats[n][n2][3] + 1);
    }

    static {
        GameData.palette = new int[] { 16777215, 2062620, 5583508, 16753922, 0 };
    }
}
