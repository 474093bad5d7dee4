/*
 * Walks the hero to the monster in sprite slot 4 and waits for it to bite. Then fire is held until
 * the monster dies, and the kill's rewards are checked: the levels gained, the leftover exp, HP
 * and rage refilled, the hint counts, the effects aimed at the hero, and loot gold within its
 * variant's range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RewardTest {
    @Test
    public void theKillGivesExpTwoLevelsAndGoldThatFliesToTheHero() {
        Phone.newGame();
        SpriteTile monster = (SpriteTile) GameCanvas.sprites[4];
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 200);
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 200);
        Phone.waitFor("a bite", () -> GameState.player.hp < 250); // so that the level up has HP to refill
        Phone.holdUntil(Phone.FIRE, () -> monster.dead);
        // op 35: exp 1*5/2*1 = 2 -> 100; level 1 needs 25, level 2 needs 70
        assertEquals(3, GameState.level);
        // Exp 100, less the 25 for level 1 and the 70 for level 2, leaves 5.
        assertEquals(5, GameState.exp);
        assertEquals(GameState.player.getStatBonus((byte) 5), GameState.player.hp);
        assertEquals(GameState.maxMana, GameState.mana);
        assertEquals(2, Phone.hints(3));
        assertTrue("the level-up effect plays on the hero", effectOn(GameData.effectSprite));
        int gold = GameState.gold - 1000; // loot variant 3: gold 20..39, taken into the bag at once
        assertTrue("gold " + gold, gold >= 20 && gold < 40);
        assertTrue("the loot flies to the hero", effectOn(GameScreen.tileRenderer));
        Phone.waitFor("the gold hint when it arrives", () -> Phone.hints(5) == 1);
    }

    /**
     * Scans only the live pool slots listed in activeSlots, looking for an effect from the given
     * owner whose target is the player.
     */
    static boolean effectOn(Sprite owner) {
        EffectPool pool = EffectPool.getInstance();
        for (int i = 0; i < pool.activeCount; i++) {
            Effect e = pool.pool[pool.activeSlots[i]];
            if (e.owner == owner && e.target == GameState.player) {
                return true;
            }
        }
        return false;
    }
}
