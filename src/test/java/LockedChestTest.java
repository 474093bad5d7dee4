import static org.junit.Assert.*;

import org.junit.Test;

public class LockedChestTest {
    @Test
    public void theLockedChestIsBoughtWithGoldOnlyWhenThePlayerSaysYesAndHasEnough() {
        Phone.newGame();
        // 276 is 16 px below the chest's row 260.
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 276);
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 260); // below chest 2 at (260,260)
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.state); // 是否花费900金钱开启神秘宝箱...
        Phone.press(Phone.SOFT_RIGHT); // cancel
        assertEquals(1, GameCanvas.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 否: 真可惜,未能获得: and the chest's contents (loot list 2)
        assertEquals((byte) 9, Phone.field(TextTyper.getInstance(), "mode"));
        assertEquals(2, Phone.field(TextTyper.getInstance(), "lineStart"));
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.state);
        assertFalse(GameData.opened[2]);
        // One short of the 900 asked.
        GameState.gold = 899;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // 是, with too little gold
        assertTrue(Phone.popupText().contains("金钱不足!"));
        assertFalse(GameData.opened[2]);
        assertEquals(899, GameState.gold);
        Phone.press(Phone.FIRE); // dismissing it offers the SMS gold pack on the pay screen; a key there, then back
        // Phone.press reaches only MainCanvas, so the key goes straight to the pay screen object.
        MainCanvas.getInstance().payScreen.keyPressed(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, GameCanvas.state);
        GameState.gold = 1000;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // 是
        assertTrue(GameData.opened[2]);
        // 1000 - 900 = 100.
        assertEquals(100, GameState.gold);
        assertEquals(1, GameState.getCount(2, 1)); // 皮甲
        assertEquals(1, GameState.getCount(3, 1)); // 铁盔
    }
}
