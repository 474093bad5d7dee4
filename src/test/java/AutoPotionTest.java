/*
 * Drops the hero to 50 of 250 hp and waits for the automatic drink. The cheaper potion must be
 * used, raising hp to 130 and showing hint 2 once. With both potion kinds used up, hint 6 must
 * appear exactly once, still counted once after 110 more frames, while hp stays at 30.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AutoPotionTest {
    @Test
    public void under30PercentTheCheapestPotionIsDrunkAndWithNoneLeftTheHintComesOnce() {
        Phone.newGame();
        GameState.player.adjustHp(-200); // 50 of 250
        Phone.waitFor("a potion", () -> GameState.getCount(5, 0) == 4); // checked every 50 frames
        assertEquals(130, GameState.player.hp); // 小还丹 heals 80, 大还丹 200 is dearer
        assertEquals(2, GameState.getCount(5, 1));
        assertEquals(1, Phone.hints(2));
        GameState.getInstance().consume(5, 0, 4);
        GameState.getInstance().consume(5, 1, 2);
        GameState.player.adjustHp(-100);
        Phone.waitFor("the no-potion hint", () -> Phone.hints(6) == 1);
        Phone.frames(110);
        assertEquals(1, Phone.hints(6));
        assertEquals(30, GameState.player.hp);
    }
}
