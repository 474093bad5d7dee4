import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 地图场景精灵：从 /n/p 资源加载区域与对象数据，并由剧情脚本控制器驱动
 */
public final class MapStage extends Creature {

    private int mapId = -1;
    private short startIndex = -1;
    private ScriptRunner controller; // 剧情脚本控制器 (Controls cutscenes/scripts)

    public final void receiveData(byte[] buffer) {
    }

    public final void updateState() {
        if (mode != 1)
            super.updateState();
    }

    /**
     * 加载关卡配置
     */
    public final void loadLevel(int levelState, byte direction) {
        timer = 10;
        this.mode = 1;
        super.state = 1;
        speed = 0;
        autoPlay = 0;

        stageIndex = (byte) levelState;

        this.mode = direction;

        // 配置地图 ID 和所有属性
        mapId = ((short[]) null)[0];
        this.startIndex = ((short[]) null)[3];

        if (turns == 0) {
            turns = ((short[]) null)[6];
        }
        stats[1] = ((short[]) null)[7];
        stats[2] = ((short[]) null)[8];
        stats[3] = ((short[]) null)[9];
        stats[9] = ((short[]) null)[10];
        stats[10] = ((short[]) null)[11];
        stats[11] = ((short[]) null)[12];
        stats[5] = Util.scaleByLevel(((short[]) null)[13], turns);
        stats[6] = Util.scaleByLevel(((short[]) null)[14], turns);
        stats[7] = Util.scaleByLevel(((short[]) null)[15], turns);
        stats[12] = Util.scaleByLevel(((short[]) null)[16], turns);
        stats[8] = Util.scaleByLevel(((short[]) null)[17], turns);
        stats[13] = ((short[]) null)[18];
        stats[14] = ((short[]) null)[19];
        stats[15] = ((short[]) null)[20];
        stats[16] = ((short[]) null)[21];

        // 重置血量
        this.adjustHp(0);
        this.adjustHp(getStatBonus((byte) 5));

        // 初始化脚本控制器
        controller = new ScriptRunner(this, startIndex);

        mapData = Util.loadData("/n/p" + mapId);

        try {
            // 读取 /n/pX.hy 文件
            DataInputStream dis = new DataInputStream(this.getClass()
                    .getResourceAsStream("/n/p" + stageIndex + ".hy"));

            int mapW = dis.readUnsignedByte();
            rects = new byte[mapW][4];
            for (int i = 0; i < rects.length; i++)
                dis.read(rects[i]);

            int layerW = dis.readUnsignedByte();
            layers = new byte[layerW][][];
            for (int i = 0; i < layers.length; i++) {
                int l = dis.readUnsignedByte();
                layers[i] = new byte[l][4];
                for (int j = 0; j < layers[i].length; j++)
                    dis.read(layers[i][j]);
            }
            // 读取游程编码的分组数据
            int bGroups = dis.readUnsignedByte();
            runs = new byte[bGroups][];
            int groupIdx = 0;
            while (groupIdx < bGroups) {
                int bGroupSize = dis.readUnsignedByte();
                byte[] ps = new byte[bGroupSize];
                int totalCost = 0;

                for (int k = 0; k < bGroupSize; k++) {
                    ps[k] = dis.readByte();
                    // 前半部分是重复次数，后半部分是对应的值
                    if (k < (bGroupSize >> 1))
                        totalCost += ps[k];
                }

                runs[groupIdx] = new byte[totalCost];
                int bOffset = 0;
                int coordPairs = (bGroupSize >> 1);

                // 按前半部分的次数展开后半部分的值
                for (int m = 0; m < coordPairs; m++) {
                    for (int x = 0; x < ps[m]; x++) {
                        runs[groupIdx][bOffset++] = ps[m + coordPairs];
                    }
                }
                groupIdx++;
            }
            // 读取对象数据
            int resourceEntries = dis.readShort();
            objects = new short[resourceEntries][];

            for (int i = 0; i < objects.length; i++) {
                int resLen = dis.readShort();
                objects[i] = new short[resLen];
                for (int j = 0; j < objects[i].length; j++) {
                    objects[i][j] = dis.readShort();
                }
            }

            dis.close();

        } catch (IOException je) {
        }

        onStep();
        clearEffects();
        GameScreen.getInstance().addSprite(this);
    }

    public final void updateLogic() {
        if (this.state == 0)
            return;
        if (statusEffects[1][0] == 0) {
            controller.runScript();  // 继续执行交互脚本
        }
        updateEffects();
    }

    public final void onDefeat() {
        onStep();
        clearEffects();
    }


    public final void onStep() {
        controller.jumpToLabel((byte) 0);
    }

    public final void paint(Graphics g) {
        if (this.state == 0 || GameScreen.screenState == 6)
            return;

        super.paint(g);

        if (hp > 0)
            Painter.drawHpBar(g, hp, getStatBonus((byte) 5),
                    posX, posY);
    }

    public final int getStepCost(int index) {
        if (index < 0)
            return index;

        return adjustForFacing(((byte[]) null)[index << 1],
                ((byte[]) null)[(index << 1) + 1]);

    }

}
