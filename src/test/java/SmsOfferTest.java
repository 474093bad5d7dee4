import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** SMS offers inside the game: the stage-0 script's purchase step (商人 sells 开启剧情) and, once that is bought, the revive offer on defeat. */
public class SmsOfferTest {
    private static void talkToTheMerchantAndAnswer() { // 商人 (NPC 1) at (40,430)
        Phone.holdUntil(Phone.LEFT, () -> GameState.player.posX <= 40);
        Phone.holdUntil(Phone.DOWN, () -> GameState.player.posY >= 416);
        // Pages the merchant's talk until the script's purchase step shows the pay screen.
        while (!Phone.onPayScreen()) {
            Phone.press(Phone.FIRE); // talk, page the line
        }
        assertEquals("开启剧情", Phone.field(MainCanvas.getInstance().payScreen, "name"));
        Phone.answerPayScreen();
    }

    private static void dieNextToTheMonster() { // no potions, 1 HP, up to 黄巾兵 at (200,120)
        // Empty both potion stacks so nothing heals the hero before the bite.
        GameState.getInstance().consume(5, 0, GameState.getCount(5, 0));
        GameState.getInstance().consume(5, 1, GameState.getCount(5, 1));
        GameState.player.hp = 1;
        Sprite monster = GameCanvas.sprites[4];
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 200);
        // Close enough below the monster for it to attack.
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY - monster.posY < 40);
        Phone.waitFor("its bite", Phone::onPayScreen);
        assertEquals("复活送等级", Phone.field(MainCanvas.getInstance().payScreen, "name"));
        Phone.answerPayScreen();
    }

    /**
     * paid is static, so it is reset for the tests that expect the unpaid answer.
     */
    @After
    public void unpaid() {
        PayScreen.paid = false;
    }

    @Test
    public void theStoryPurchaseStepAndTheReviveOfferGoOnAsRefusedUnlessPaid() {
        Phone.newGame();
        talkToTheMerchantAndAnswer();
        Phone.press(Phone.SOFT_RIGHT); // 发送失败: 否
        assertEquals(0, GameData.flags[11]); // the script's test of item 0
        assertTrue(Phone.popupText().contains("想好了再来找我"));
        Phone.untilPlay();
        // From here the pay screen answers paid.
        PayScreen.paid = true;
        talkToTheMerchantAndAnswer();
        Phone.waitFor("the script's test", () -> GameData.flags[11] == 1);
        assertTrue(Phone.popupText().contains("剧情已开启"));
        // -100 marks item 0 as bought; the script's test reads that mark.
        assertEquals(-100, ShopMenu.itemStates[0]);
        Phone.untilPlay(); // the purchase saved the game here
        PayScreen.paid = false;
        dieNextToTheMonster();
        Phone.press(Phone.SOFT_RIGHT); // 否: the save is loaded again, as after 挑战失败
        Phone.waitFor("the save", () -> GameCanvas.state == 1);
        // The reload put the hero back at the merchant with full HP and level 1.
        assertTrue(GameState.player.posX <= 40 && GameState.player.posY >= 416); // where it was saved
        assertEquals(GameState.player.getStatBonus((byte) 5), GameState.player.hp);
        assertEquals(1, GameState.level);
        PayScreen.paid = true;
        dieNextToTheMonster();
        Phone.waitFor("play", () -> GameCanvas.state == 1);
        assertEquals(4, GameState.level); // revived here with 3 more levels
        // Revived in place, not back at the save point.
        assertTrue(GameState.player.hp > 1 && GameState.player.posY < 416);
    }
}
