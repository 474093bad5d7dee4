import java.io.DataInputStream;
import java.io.IOException;

public final class GameData2 {
    public static short[][][] unitStats;
    public static short[][][] unitLevels;
    public static short[][] taskTable;
    private static int[] palette;
    public static byte[][] weaponData;
    public static byte[][][] enemyData;
    
    public static void loadEnemies() {
        if (GameData2.enemyData != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/es.hy"));
        try {
            GameData2.enemyData = MathUtil.readEnemies(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }
    
    public static void loadTasks() {
        if (GameData2.taskTable != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/task.hy"));
        try {
            GameData2.taskTable = MathUtil.readTable(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }
    
    public static void loadWeapons() {
        if (GameData2.weaponData != null) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/we.hy"));
        try {
            GameData2.weaponData = MathUtil.readBytes(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }
    
    public static void loadUnits() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(MainCanvas.getInstance().getClass().getResourceAsStream("/d/i.hy"));
            GameData2.unitStats = new short[6][][];
            (GameData2.unitLevels = new short[6][][])[0] = new short[][] { { 0 } };
            GameData2.unitStats[0] = new short[][] { { 0 } };
            for (int i = 1; i < 6; ++i) {
                GameData2.unitLevels[i] = MathUtil.readTable(dataInputStream);
                GameData2.unitStats[i] = MathUtil.readTable(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }
    
    public static int getColor(final int n, final int n2) {
        switch (n) {
            case 9: {
                return GameData2.palette[GameData.summonStats[n2][2]];
            }
            default: {
                return GameData2.palette[GameData2.unitStats[n][n2][3]];
            }
        }
    }
    
    public static void spawnUnits(final int n, final Sprite sprite) {
        for (int i = 0; i < GameData.spawnTable[n].length; ++i) {
            final int randomRange;
            if ((randomRange = MathUtil.randomRange(0, 999)) < GameData.spawnTable[n][i][3]) {
                final int randomRange2 = MathUtil.randomRange(10, 20);
                final int randomRange3 = MathUtil.randomRange(0, 359);
                final short n2 = (short) ((GameData.spawnTable[n][i][0] == 6) ? 1 : GameData2.unitStats[GameData.spawnTable[n][i][0]][GameData.spawnTable[n][i][1]][0]);
                final Effect acquire;
                (acquire = EffectPool.getInstance().acquire()).init(GameScreen.tileRenderer, n2, -1, 0, 0, sprite.posX + (randomRange2 * MathUtil.sin(randomRange3) >> 10), sprite.posY + (randomRange2 * MathUtil.cos(randomRange3) >> 10), 14 + (i << 2), 0);
                acquire.target = GameState.player;
                acquire.setMode(3, -1, 2, 0, 0);
                final int n3 = (n2 == 6)
                        ? GameData.spawnTable[n][i][2] * randomRange / GameData.spawnTable[n][i][3] / 2 + GameData.spawnTable[n][i][2]
                        : GameData.spawnTable[n][i][2] * randomRange / GameData.spawnTable[n][i][3] + GameData.spawnTable[n][i][2];
                GameState.getInstance().addEvent(createUnit(GameData.spawnTable[n][i][0], GameData.spawnTable[n][i][1], n3));
                acquire.setEffect(GameData.spawnTable[n][i][0], GameData.spawnTable[n][i][1], n3);
            }
        }
    }
    
    public static short[] createUnit(final int n, final int n2, final int n3) {
        final short[] array = new short[5 + ((n == 5) ? 0 : ((n == 6) ? 0 : GameData2.unitStats[n][n2][4]))];
        array[0] = (short)n;
        array[1] = (short)n2;
        array[2] = (short)n3;
        array[3] = 0;
        array[4] = (short)((n == 6) ? 0 : GameData2.unitStats[n][n2][4]);
        return array;
    }
    
    public static int getSpeed(final int n, final int n2, final int n3) {
        switch (n) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 12: {
                return n2 + (n3 * n2 >> 2);
            }
            default: {
                return n2 + n3 * 3;
            }
        }
    }
    
    public static int getSellPrice(final int n, final int n2, final int n3) {
        return n3 * n3 * n3 * 100 + 800 * (GameData2.unitStats[n][n2][3] + 1) + 15 * GameData2.unitStats[n][n2][1];
    }
    
    public static int getUpgradeCost(final int n, final int n2, final int n3) {
        return 120 * (n3 - 1) * (n3 - 1) + 200 * (GameData2.unitStats[n][n2][3] + 1);
    }
    
    static {
        GameData2.palette = new int[] { 16777215, 2062620, 5583508, 16753922, 0 };
    }
}
