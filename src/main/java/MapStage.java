/*
 * Builds a scripted creature whose stats come from one row of GameData.summonStats and whose image
 * and sprite sheet load from resources under "/n/p". loadSummon has to run first, because it
 * creates the ScriptRunner that updateState, onStep and onDefeat all call. loadSummon fills the
 * stats, builds the controller, loads the graphics, jumps the script to label 0 and registers the
 * sprite with GameCanvas. After that, each updateState advances the script unless status effect 1
 * is active. The static loadSheet reads a four-block ".hy" stream into any Sprite's regions,
 * frameParts, sequences and boxes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 地图场景精灵：从 /n/p 资源加载区域与对象数据，并由剧情脚本控制器驱动
 */
public final class MapStage extends Creature {

    /**
     * Selects the "/n/p" image resource. It stays -1 until loadSummon reads it from the stats row.
     */
    private int mapId = -1;
    /**
     * Starting position handed to the ScriptRunner. It is taken from column 3 of the stats row.
     */
    private short startIndex = -1;
    private ScriptRunner controller; // 剧情脚本控制器 (Controls cutscenes/scripts)

    public final void readState(byte[] buffer) {
    }

    public final void tick() {
        // The inherited tick runs for every mode except 1. After loadSummon, mode holds the team
        // argument, so the tick is skipped only for team 1.
        if (mode != 1)
            super.tick();
    }

    /**
     * 加载关卡配置
     */
    public final void loadSummon(int levelState, byte team) {
        type = 10;
        this.mode = 1;
        super.state = 1;
        pose = 0;
        frame = 0;

        // The same byte selects the summonStats row, the "/n/p" sheet file and the moveTable row.
        // The cast means values above 127 turn negative.
        dataIndex = (byte) levelState;

        // The mode of 1 written above is overwritten here, so only the team value remains.
        this.mode = team;

        // 配置地图 ID 和所有属性
        mapId = GameData.summonStats[dataIndex][0];
        this.startIndex = GameData.summonStats[dataIndex][3];

        // A nonzero turns value is kept, and the table value is used only when turns is 0. Stats 5
        // to 8 and 12 below are scaled by it.
        if (turns == 0) {
            turns = GameData.summonStats[dataIndex][6];
        }
        stats[1] = GameData.summonStats[dataIndex][7];
        stats[2] = GameData.summonStats[dataIndex][8];
        stats[3] = GameData.summonStats[dataIndex][9];
        stats[9] = GameData.summonStats[dataIndex][10];
        stats[10] = GameData.summonStats[dataIndex][11];
        stats[11] = GameData.summonStats[dataIndex][12];
        stats[5] = MathUtil.scaleByLevel(GameData.summonStats[dataIndex][13], turns);
        stats[6] = MathUtil.scaleByLevel(GameData.summonStats[dataIndex][14], turns);
        stats[7] = MathUtil.scaleByLevel(GameData.summonStats[dataIndex][15], turns);
        stats[12] = MathUtil.scaleByLevel(GameData.summonStats[dataIndex][16], turns);
        stats[8] = MathUtil.scaleByLevel(GameData.summonStats[dataIndex][17], turns);
        stats[13] = GameData.summonStats[dataIndex][18];
        stats[14] = GameData.summonStats[dataIndex][19];
        stats[15] = GameData.summonStats[dataIndex][20];
        stats[16] = GameData.summonStats[dataIndex][21];

        // 重置血量
        this.adjustHp(0);
        // Clamps hp through adjustHp(0), then raises it by the stat 5 bonus. draw uses that same
        // bonus as the health bar maximum.
        this.adjustHp(getStatBonus((byte) 5));

        // 初始化脚本控制器
        controller = new ScriptRunner(this, startIndex);

        // The image and the sheet use different indices, mapId and dataIndex, so they can come
        // from different "/n/p" files.
        image = MathUtil.loadImage("/n/p" + mapId);

        loadSheet(this, "/n/p" + dataIndex);
        // Must come after the controller is constructed, because onStep jumps the controller to
        // label 0.
        onStep();
        clearEffects();
        GameCanvas.getInstance().addSprite(this);
    }

    /**
     * 读取精灵表 path.hy（区域、帧、游程编码序列、碰撞框四块）到 s
     */
    public static void loadSheet(Sprite s, String path) {
        // An IOException is swallowed, so the Sprite keeps whichever blocks were read before the
        // failure.
        try {
            // 读取 /n/pX.hy 文件
            DataInputStream dis = new DataInputStream(s.getClass()
                    .getResourceAsStream(path + ".hy"));

            // Region block: an unsigned count from 0 to 255, followed by 4 raw bytes per region.
            int regionCount = dis.readUnsignedByte();
            s.regions = new byte[regionCount][4];
            for (int i = 0; i < s.regions.length; i++)
                dis.readFully(s.regions[i]);

            int frameCount = dis.readUnsignedByte();
            s.frameParts = new byte[frameCount][][];
            for (int i = 0; i < s.frameParts.length; i++) {
                // Each frame starts with its own unsigned part count, followed by 4 bytes per
                // part.
                int l = dis.readUnsignedByte();
                s.frameParts[i] = new byte[l][4];
                for (int j = 0; j < s.frameParts[i].length; j++)
                    dis.readFully(s.frameParts[i][j]);
            }
            // 读取游程编码的分组数据
            int bGroups = dis.readUnsignedByte();
            s.sequences = new byte[bGroups][];
            int groupIdx = 0;
            while (groupIdx < bGroups) {
                // Each group holds a size byte and then that many signed bytes. The first half are
                // run counts and the second half are values. For size 4 with {2,3,7,9}, seqLength
                // is 5 and the result is {7,7,9,9,9}. With an odd size such as 5, the last byte is
                // read but never used.
                int bGroupSize = dis.readUnsignedByte();
                byte[] ps = new byte[bGroupSize];
                int seqLength = 0;

                for (int k = 0; k < bGroupSize; k++) {
                    ps[k] = dis.readByte();
                    // 前半部分是重复次数，后半部分是对应的值
                    if (k < (bGroupSize >> 1))
                        seqLength += ps[k];
                }

                s.sequences[groupIdx] = new byte[seqLength];
                int bOffset = 0;
                int runCount = (bGroupSize >> 1);

                // 按前半部分的次数展开后半部分的值
                for (int m = 0; m < runCount; m++) {
                    for (int x = 0; x < ps[m]; x++) {
                        s.sequences[groupIdx][bOffset++] = ps[m + runCount];
                    }
                }
                groupIdx++;
            }
            // 读取对象数据
            int resourceEntries = dis.readShort();
            s.boxes = new short[resourceEntries][];

            for (int i = 0; i < s.boxes.length; i++) {
                int resLen = dis.readShort();
                s.boxes[i] = new short[resLen];
                for (int j = 0; j < s.boxes[i].length; j++) {
                    s.boxes[i][j] = dis.readShort();
                }
            }

            dis.close();

        } catch (IOException je) {
        }
    }

    /**
     * State 0 means inactive. While status effect 1 has a nonzero first slot, the script pauses
     * but effects still update.
     */
    public final void updateState() {
        if (this.state == 0)
            return;
        if (statusEffects[1][0] == 0) {
            controller.runScript();  // 继续执行交互脚本
        }
        updateEffects();
    }

    /**
     * Resets to the same point loadSummon leaves the sprite in: script label 0 with effects
     * cleared.
     */
    public final void onDefeat() {
        onStep();
        clearEffects();
    }


    public final void onStep() {
        controller.jumpToLabel((byte) 0);
    }

    public final void draw(Graphics g) {
        // Nothing is drawn while the sprite is inactive or while GameCanvas.state is 6.
        if (this.state == 0 || GameCanvas.state == 6)
            return;

        super.draw(g);

        // The bar appears only while hp is positive, and is scaled against the stat 5 bonus.
        if (hp > 0)
            TextRenderer.drawProgressBar(g, hp, getStatBonus((byte) 5),
                    posX, posY);
    }

    /**
     * Negative indices pass through unchanged. Otherwise each moveTable row stores pairs, so index
     * 2 reads entries 4 and 5 and passes them to adjustForFacing.
     */
    public final int getActionSequence(int index) {
        if (index < 0)
            return index;

        return adjustForFacing(GameData.moveTable[dataIndex][index << 1],
                GameData.moveTable[dataIndex][(index << 1) + 1]);

    }

}
