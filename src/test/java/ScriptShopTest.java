import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptShopTest {
    @Test
    public void theScriptShopsSellTheirListsFor龙魂AndGoldAndRefuseWhenShort() {
        Phone.newGame();
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 260);
        Phone.holdUntil(Phone.UP, () -> GameData.opened[1]); // the 龙魂 chest opens by itself: 3..6 龙魂
        // The 龙魂 count after the chest; both shop payments are measured from here.
        int souls = GameState.getCount(5, 4);
        ChoiceTest.toTheQuestion();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 不愿意: the other branch gives 小还丹 x1 only
        assertEquals(0, GameData.flags[7]);
        assertTrue(Phone.popupText().contains("x1"));
        // The x1 from this branch makes 6 小还丹.
        assertEquals(6, GameState.getCount(5, 0));
        // FIRE pages the script on until it pauses in the 龙魂 shop.
        Phone.pressUntil(() -> Phone.FIRE, () -> GameCanvas.paused);
        // the 龙魂 shop (list 2): cell 0 小还丹 for 2 龙魂; 100 of them cost 200
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT); // quantity 1 -> 100
        Phone.press(Phone.FIRE);
        assertTrue(Phone.popupText().contains("龙魂不足!"));
        // Dismiss the refusal, then pick the cell again and confirm at the default quantity.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // quantity 1
        assertTrue(Phone.popupText().contains("购买成功！"));
        assertEquals(souls - 2, GameState.getCount(5, 4));
        assertEquals(7, GameState.getCount(5, 0));
        Phone.press(Phone.FIRE);
        // Leaving the 龙魂 shop, the script opens the gold shop next.
        Phone.press(Phone.SOFT_RIGHT);
        // the gold shop (list 1): cell 0 小还丹 for 2 x 20 gold
        Phone.waitFor("the gold shop", () -> GameCanvas.paused);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT); // quantity 2
        Phone.press(Phone.FIRE);
        assertTrue(Phone.popupText().contains("购买成功！"));
        // Two at 2 x 20 gold each: 2 x 2 x 20 = 80.
        assertEquals(1000 - 80, GameState.gold);
        assertEquals(9, GameState.getCount(5, 0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT); // quantity 100: 4000 gold
        Phone.press(Phone.FIRE);
        assertTrue(Phone.popupText().contains("金钱不足！"));
        // A refused purchase takes neither gold nor items.
        assertEquals(920, GameState.gold);
        assertEquals(9, GameState.getCount(5, 0));
    }
}
