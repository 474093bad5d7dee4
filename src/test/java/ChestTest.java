/*
 * Opens chest 0 with fire from below it. The loot must add at least two potions to the starting
 * five and 50..100 gold to 1000, and two hint rows must be queued. A second press on the opened
 * chest must change nothing. Walking near the second chest must open it without any key, giving
 * 3..6 of item 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChestTest {
    @Test
    public void fireOpensAChestWhoseLootGoesToTheBagWithHintsTheDragonSoulChestOpensByItselfAndOpenedChestsStayOpen() {
        Phone.newGame();
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 276);
        Phone.holdUntil(Phone.LEFT, () -> GameState.player.posX <= 60); // below chest 0 at (60,260)
        Phone.press(Phone.FIRE);
        assertTrue(GameData.opened[0]);
        int potions = GameState.getCount(5, 0);
        int gold = GameState.gold;
        assertTrue(potions >= 5 + 2);
        assertTrue(gold >= 1000 + 50 && gold <= 1000 + 100);
        short[][] hints = (short[][]) Phone.field(GameCanvas.getInstance(), "hintQueue");
        Phone.waitFor("the loot hints", () -> hints[0] != null && hints[1] != null);
        // An item hint row holds 4, the item kind, its index and the count gained. A gold hint row
        // holds 5 and the amount.
        assertArrayEquals(new short[] {4, 5, 0, (short) (potions - 5)}, hints[0]); // 小还丹 x n
        assertArrayEquals(new short[] {5, (short) (gold - 1000)}, hints[1]); // gold
        Phone.frames(20);
        assertEquals(2, GameCanvas.sprites[1].pose); // the open picture
        Phone.press(Phone.FIRE);
        assertEquals(potions, GameState.getCount(5, 0));
        assertEquals(gold, GameState.gold);
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 240);
        Phone.holdUntil(Phone.DOWN, () -> GameData.opened[1]); // near the 龙魂 chest at (260,360)
        int souls = GameState.getCount(5, 4);
        assertTrue(souls >= 3 && souls <= 6);
    }
}
