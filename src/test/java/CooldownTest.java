import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CooldownTest {
    @Test
    public void aSlotCoolingDownOrShortOfRageRefusesAndItsOverlayMayLeaveTheScreen() {
        Phone.newGame();
        GameState.player.adjustHp(-100);
        Phone.press('1');
        // 250 - 100 + 80 = 230: only the first press drinks, and the count drops once, from 5 to
        // 4.
        Phone.press('1'); // the potion slots cool down 50 frames
        assertEquals(230, GameState.player.hp);
        assertEquals(4, GameState.getCount(5, 0));
        Phone.holdUntil('3', () -> GameState.state == 3);
        Phone.waitFor("the skill's end", () -> GameState.state == 0);
        int mana = GameState.mana;
        Phone.press('3'); // still cooling down: hint 1
        assertEquals(mana, GameState.mana);
        assertEquals(1, Phone.hints(1));
        Phone.waitFor("the cooldown's end", () -> GameState.actionBar[1][2] == 0);
        // Below the 20 rage the skill needs.
        GameState.mana = 10;
        Phone.press('3'); // 20 rage needed: hint 0
        assertEquals(0, GameState.state);
        assertEquals(1, Phone.hints(0));
        // a fresh potion cooldown while the hero walks to the bottom wall, where the action bar slides off the screen
        Phone.press('1');
        Phone.holdUntil(Phone.DOWN, () -> GameState.player.posY > 450);
        Phone.frames(20); // the frame loop lives on (the overlay's drawRGB below the screen used to kill it)
        // 365 is below the 320 px screen height, so the action bar is drawn off the screen.
        assertEquals((short) 365, Phone.field(GameCanvas.getInstance(), "bottomPanelY"));
        // The new potion cooldown still runs there.
        assertTrue(GameState.actionBar[0][2] > 0);
    }
}
