// GameMap: the tile size and the collision view of the current map (MapManager).
public final class GameMap {
    public static int tileSize = 16;

    public static MapManager getTiles() {
        return MapManager.getInstance();
    }
}
