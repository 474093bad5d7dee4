import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MonsterTest {
    @Test
    public void theMonsterWalksUpTurnsBitesShowsItsHpBarAndDies() {
        Phone.newGame();
        SpriteTile monster = (SpriteTile) GameCanvas.sprites[4]; // 黄巾兵 at (200,120), facing down
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 200); // 40 px left of its column
        Phone.waitFor("a bite", () -> GameState.player.hp < 250);
        int dx = GameState.player.posX - monster.posX, dy = GameState.player.posY - monster.posY;
        assertTrue(Math.abs(dx) < 24 && Math.abs(dy) < 24);
        int[] step = new int[][] {{0, -4}, {0, 4}, {-4, 0}, {4, 0}}[monster.moveMode]; // its turn takes a step: the turn is seen from here or a step back
        assertTrue("faces the hero", facing(dx, dy) == monster.moveMode || facing(dx + step[0], dy + step[1]) == monster.moveMode);
        Phone.holdUntil(Phone.FIRE, () -> monster.hp < 75);
        Phone.frames(2);
        assertTrue("its HP bar, red and grey", barNear(monster.posX - GameCanvas.cameraX, monster.posY - GameCanvas.cameraY));
        Phone.holdUntil(Phone.FIRE, () -> monster.dead);
        assertEquals(0, monster.hp);
        assertFalse(Arrays.asList(GameCanvas.sprites).contains(monster));
    }

    private static int facing(int dx, int dy) {
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 1 : 0);
    }

    // TextRenderer.drawProgressBar: 24 px at the feet, 0xF23A1F for the HP left, 0x444444 for the rest
    private static boolean barNear(int x, int y) {
        boolean red = false, grey = false;
        for (int i = x - 18; i < x + 18; i++) {
            for (int j = y - 4; j < y + 4; j++) {
                red |= Phone.pixel(i, j) == 0xF23A1F;
                grey |= Phone.pixel(i, j) == 0x444444;
            }
        }
        return red && grey;
    }
}
