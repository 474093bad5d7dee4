/*
 * Kills the hero twice with the monster in sprite slot 4 and checks where the defeat popup's fire
 * press sends the game. The first death comes before any save, so the stage reloads from its start
 * with fresh sprites. The test then saves through the system menu and dies again, which must
 * resume at the saved position. Both potion kinds are spent first, so nothing heals the hero
 * before the bite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest {
    @Test
    public void atZeroHpTheDefeatPopupReloadsTheStageOrTheLastSave() {
        Phone.newGame();
        GameState.getInstance().consume(5, 0, 5); // no potion to save the hero
        GameState.getInstance().consume(5, 1, 2);
        SpriteTile monster = dieByTheMonster();
        Phone.press(Phone.FIRE);
        Phone.untilPlay(); // no save yet: the stage again, from its start
        assertEquals(160, GameState.player.posX);
        assertEquals(400, GameState.player.posY);
        assertEquals(GameState.player.getStatBonus((byte) 5), GameState.player.hp);
        // The reload builds new sprites, so slot 4 must hold a different monster object that is
        // back at 75 hp.
        assertNotSame(monster, GameCanvas.sprites[4]);
        assertEquals(75, ((SpriteTile) GameCanvas.sprites[4]).hp);

        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 300);
        Phone.press(Phone.SOFT_RIGHT); // system menu, entry 5 存档, yes
        // Five DOWN presses move the system menu's cursor from entry 0 to entry 5; the first FIRE
        // opens that entry and the second answers yes.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.popupText().contains("存档成功!"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        // The hero's row after the menu closes is the saved position; the second reload must bring
        // the hero back to it, not to row 400.
        int y = GameState.player.posY;
        dieByTheMonster();
        Phone.press(Phone.FIRE);
        Phone.untilPlay(); // the save, where it was made
        assertEquals(160, GameState.player.posX);
        assertEquals(y, GameState.player.posY);
    }

    private static SpriteTile dieByTheMonster() {
        SpriteTile monster = (SpriteTile) GameCanvas.sprites[4];
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 216); // where it sees the hero
        // Leaves so little HP that a single bite reaches the 0 asserted below.
        GameState.player.hp = 5; // one bite
        Phone.waitFor("the defeat", () -> GameCanvas.state == 4);
        assertEquals(0, GameState.player.hp);
        assertTrue(Phone.popupText().contains("挑战失败!"));
        return monster;
    }
}
