/*
 * Starts a new game, walks the hero under the monster and presses fire until its hp leaves 75. It
 * then checks the damage against attack²/(defense+attack) within 15%, or twice that range for a
 * critical hit. Finally it looks in the canvas floaters for that number near the monster, rising
 * for a normal hit and still for a critical one.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
    @Test
    public void fireSwingsTheSwordAndTheDamageFloatsUpFromTheMonster() {
        Phone.newGame();
        SpriteTile monster = (SpriteTile) GameCanvas.sprites[4]; // 黄巾兵 at (200,120)
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 200);
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 200);
        Phone.waitFor("the monster in reach", () -> GameState.player.posY - monster.posY < 24);
        for (int i = 0; i < 10 && monster.hp == 75; i++) {
            Phone.press(Phone.FIRE);
        }
        int damage = 75 - monster.hp;
        // With attack 20 and defense 5, hit is 400/25 = 16. The normal range is 13..18 and the
        // critical range 27..36, after integer division.
        int attack = GameState.player.getStatBonus((byte) 6), hit = attack * attack / (monster.getStatBonus((byte) 8) + attack);
        assertTrue("hit for " + damage, damage >= hit * 85 / 100 && damage <= hit * 115 / 100 // atk²/(def+atk), +-15%,
                || damage >= hit * 85 / 50 && damage <= hit * 115 / 50); // or twice that for a critical hit
        boolean floats = false, critical = damage > hit * 115 / 100;
        // In each floater row, f[2] is the number, f[3] its x, and f[6] its vertical step.
        for (int[] f : (int[][]) Phone.field(GameCanvas.getInstance(), "floaters")) { // a critical hit's number stands still
            floats |= f[2] == damage && f[6] == (critical ? 0 : -2) && Math.abs(f[3] - monster.posX) < 30;
        }
        assertTrue((critical ? "a standing " : "a rising ") + damage + " over the monster", floats);
    }
}
