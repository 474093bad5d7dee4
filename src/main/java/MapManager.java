// MapManager: the tile map of the current stage (/m/<id>.hy plus its tileset picture), drawn at the camera, with its collision codes.
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapManager {
    private static MapManager instance;
    public static int tileSize = 16;
    public int width;
    public int height;
    private int cols;
    private int rows;
    private byte[] tiles;
    private byte[] collision;
    private Image tileset;
    private int camX;
    private int camY;

    private MapManager() {
    }

    public static MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
        }
        return instance;
    }

    // /m/<stageId>.hy: s16 tileset id, s16 cols, s16 rows, cols*rows u8 picture (255 none), cols*rows s8 collision
    public void load(int stageId) {
        // Clearing first means a failed read never leaves the previous stage's tiles mixed with
        // the new header.
        unload();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/m/" + stageId + ".hy"));
        int tilesetId;
        try {
            tilesetId = dis.readShort();
            cols = dis.readShort();
            rows = dis.readShort();
            tiles = new byte[cols * rows];
            dis.readFully(tiles);
            collision = new byte[cols * rows];
            dis.readFully(collision);
            dis.close();
        } catch (IOException e) {
            // On a read error nothing is kept, so drawMap draws nothing and getCollision returns 0
            // for every cell.
            unload();
            return;
        }
        // Map size in pixels, e.g. 20 columns x 16 = 320.
        width = cols * MapManager.tileSize;
        height = rows * MapManager.tileSize;
        tileset = MathUtil.loadImage("/m/t" + tilesetId);
    }

    public void setViewport(int x, int y) {
        camX = x;
        camY = y;
    }

    public void drawMap(Graphics g, int x, int y) {
        if (tiles == null || tileset == null) {
            return;
        }
        int ts = MapManager.tileSize;
        int perRow = tileset.getWidth() / ts;
        // A negative camera clamps to the first row or column. The range covers a 240 x 320 view,
        // e.g. camX 100 gives columns 6 to (100 + 239) / 16 = 21.
        int c0 = camX < 0 ? 0 : camX / ts;
        int r0 = camY < 0 ? 0 : camY / ts;
        int c1 = (camX + 240 - 1) / ts;
        int r1 = (camY + 320 - 1) / ts;
        if (c1 >= cols) {
            c1 = cols - 1;
        }
        if (r1 >= rows) {
            r1 = rows - 1;
        }
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = tiles[r * cols + c] & 0xFF;
                // 255 marks an empty cell that is left undrawn.
                if (t == 255) {
                    continue;
                }
                // The tileset is read row by row, perRow tiles wide. With perRow 8, tile 19 comes
                // from srcX 48, srcY 32.
                g.drawRegion(tileset, t % perRow * ts, t / perRow * ts, ts, ts, 0,
                        x + c * ts - camX, y + r * ts - camY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void reset() {
        camX = 0;
        camY = 0;
    }

    public void unload() {
        tiles = null;
        collision = null;
        tileset = null;
        cols = 0;
        rows = 0;
        width = 0;
        height = 0;
    }

    // collision code of a tile; out of the map = 0 (solid)
    public byte getCollision(int col, int row) {
        // Any cell outside the map, or any cell with no map loaded, reads as code 0.
        if (collision == null || col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        return collision[row * cols + col];
    }
}
