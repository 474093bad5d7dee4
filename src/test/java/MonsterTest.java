import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MonsterTest {
    @Test
    public void theMonsterWalksUpTurnsBitesShowsItsHpBarAndDies() throws InterruptedException {
        Phone.newGame();
        SpriteTile monster = (SpriteTile) GameCanvas.sprites[4]; // 黄巾兵 at (200,120), facing down
        aiRulesPickTheirTargets(monster);
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 200); // 40 px left of its column
        Phone.waitFor("a bite", () -> GameState.player.hp < 250);
        int dx = GameState.player.posX - monster.posX, dy = GameState.player.posY - monster.posY;
        assertTrue(Math.abs(dx) < 24 && Math.abs(dy) < 24);
        int[] step = new int[][] {{0, -4}, {0, 4}, {-4, 0}, {4, 0}}[monster.moveMode]; // its turn takes a step: the turn is seen from here or a step back
        // Same codes as moveMode: 0 up, 1 down, 2 left, 3 right, as the step table is ordered.
        assertTrue("faces the hero", facing(dx, dy) == monster.moveMode || facing(dx + step[0], dy + step[1]) == monster.moveMode);
        Phone.holdUntil(Phone.FIRE, () -> monster.hp < 75);
        Phone.frames(2);
        // World position minus camera gives the screen position of the monster's feet.
        assertTrue("its HP bar, red and grey", barNear(monster.posX - GameCanvas.cameraX, monster.posY - GameCanvas.cameraY));
        Phone.holdUntil(Phone.FIRE, () -> monster.dead);
        assertEquals(0, monster.hp);
        // A dead monster leaves the sprite list.
        assertFalse(Arrays.asList(GameCanvas.sprites).contains(monster));
        assertSame("the hero moved down to tower 0 and knows it", GameState.player, GameCanvas.towers[GameState.player.towerIndex]);
        int x = GameState.player.posX, y = GameState.player.posY;
        // Op 22 with no enemy left must not move the hero.
        run(new ScriptRunner(GameState.player, new byte[][] {{22, 5, 0, 0, 0, 0}, {32}})); // next to the nearest enemy: there is none
        assertEquals(x, GameState.player.posX);
        assertEquals(y, GameState.player.posY);
    }

    // the rules the AI scripts (ScriptRunner) rest on, while the 黄巾兵 (tower 0) and the hero (tower 1) are far apart
    private static void aiRulesPickTheirTargets(SpriteTile monster) throws InterruptedException {
        // With a single candidate every pick must be that candidate; 30 tries.
        GameCanvas.candidates = new int[] {GameState.player.towerIndex};
        for (int i = 0; i < 30; i++) {
            assertEquals(GameState.player.towerIndex, GameCanvas.pickRandomCandidate());
        }
        // 14: pick a candidate (the hero), then 20 mode 7: walk toward it for 20 frames
        ScriptRunner walk = new ScriptRunner(monster, new byte[][] {{24, 14, 0, 0, 0, 0, 0, 0}, {20, 7, 1, 20, 20}, {32}});
        walk.start();
        // Two steps are fewer than the 20 frames of the walk, so the script is still active.
        walk.runScript();
        walk.runScript();
        assertTrue("still walking toward the hero", walk.isActive());
        GameCanvas.candidates = null;
        GameCanvas.targetIndex = monster.towerIndex;
        assertEquals("the hero is nearer to itself than the marked 黄巾兵", GameState.player.towerIndex, GameCanvas.findTarget(GameState.player));
        GameCanvas.targetIndex = -1;
        assertTrue("attack kind 3 reaches the hero", GameState.player.canAttack(3, monster));
        ScriptRunner unknown = new ScriptRunner(monster, new byte[][] {{99}, {32}}); // an opcode it does not know, then stop
        // A daemon thread joined for at most 5 s: a runner stuck on the unknown opcode fails the
        // test instead of hanging it, and cannot keep the JVM alive.
        Thread t = new Thread(() -> run(unknown));
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse("steps over the unknown opcode", t.isAlive());
    }

    private static void run(ScriptRunner runner) {
        runner.start();
        runner.runScript();
    }

    private static int facing(int dx, int dy) {
        // Horizontal when |dx| > |dy|: dx 30, dy 10 gives 3, right.
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 1 : 0);
    }

    // TextRenderer.drawProgressBar: 24 px at the feet, 0xF23A1F for the HP left, 0x444444 for the rest
    private static boolean barNear(int x, int y) {
        boolean red = false, grey = false;
        // A 36 x 8 px box around the feet.
        for (int i = x - 18; i < x + 18; i++) {
            for (int j = y - 4; j < y + 4; j++) {
                red |= Phone.pixel(i, j) == 0xF23A1F;
                grey |= Phone.pixel(i, j) == 0x444444;
            }
        }
        return red && grey;
    }
}
