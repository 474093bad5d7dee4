import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The system menu's SMS entries open ShopMenu; the pay stand-in (PayScreen) answers unpaid. */
public class SmsShopTest {
    /** Right soft key, down to SMS entry n (0 金钱礼包, 1 双倍经验, 2 连升五级, 3 龙魂套装, 4 怒气无限), confirm. */
    static void openEntry(int n) {
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Before
    public void inPlay() {
        Phone.start();
        // Tests share the static game, so a new game starts only when not already in play.
        if (MainCanvas.getInstance().getScene() != GameCanvas.getInstance()) {
            Phone.newGame();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSmsEntriesOpenThePayScreenWithNamePriceAndDetailsUnlessBoughtForGood() {
        String[][] items = {{"金钱礼包", "2", "总共4万金钱"}, {"双倍经验", "2", "双倍的升级速度"}, {"连升五级", "2", "提高5级"},
            {"龙魂套装", "4", "装备龙魂套装"}, {"怒气无限", "2", "怒气值无限"}};
        PayScreen pay = MainCanvas.getInstance().payScreen;
        for (int i = 0; i < items.length; i++) {
            openEntry(i);
            assertTrue(Phone.onPayScreen());
            assertEquals(items[i][0], ((String) Phone.field(pay, "name")).trim());
            // The price field is an int, so it is compared as text.
            assertEquals(items[i][1], "" + Phone.field(pay, "price"));
            // The pay screen wraps the details into lines, so they are joined before the search.
            assertTrue(String.join("", (List<String>) Phone.field(pay, "lines")).contains(items[i][2]));
            // Unpaid by default, so the shop moves to its send-failed question.
            Phone.answerPayScreen();
            Phone.press(Phone.SOFT_RIGHT); // 否: back to the list
            Phone.press(Phone.SOFT_RIGHT); // play
        }
        ShopMenu.itemStates[1] = -100; // 双倍经验 bought before, as its purchase record restores it
        openEntry(1);
        assertFalse(Phone.onPayScreen());
        assertEquals((byte) 2, Phone.field(ShopMenu.getInstance(), "menuState")); // 该服务已开启 / 无需重复购买
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.getInstance().state); // the list
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void unpaidShowsSendFailedWhereResendGoesThroughThePayScreenAgainAndBackLeavesWithNothing() {
        // Gold before; neither failed send may change it.
        int gold = GameState.gold;
        openEntry(0); // 金钱礼包
        Phone.answerPayScreen();
        assertEquals((byte) 4, Phone.field(ShopMenu.getInstance(), "menuState")); // 发送失败 / 是否重新发送?
        Phone.press(Phone.SOFT_LEFT); // 是: send again
        assertTrue(Phone.onPayScreen());
        Phone.answerPayScreen();
        // The resend fails the same way while paid is false.
        assertEquals((byte) 4, Phone.field(ShopMenu.getInstance(), "menuState"));
        assertEquals(gold, GameState.gold);
        Phone.press(Phone.SOFT_RIGHT); // 否
        // 否 returns to the list with nothing bought.
        assertEquals(0, GameScreen.getInstance().state); // the list
        assertEquals(gold, GameState.gold);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, GameCanvas.state);
    }
}
