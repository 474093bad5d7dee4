import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** SMS items bought with the pay stand-in set to paid by the test's own call (PayScreen.paid). */
public class SmsPaidTest {
    /** Buys system-menu SMS entry n from play; back in play unless the shop still shows something. */
    private static void buy(int entry) {
        SmsShopTest.openEntry(entry);
        Phone.answerPayScreen();
        // Two frames let the purchase land; state 0 means the list is still shown, so leave it.
        Phone.frames(2);
        if (GameScreen.getInstance().state == 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
    }

    private static void castSkill() { // action-bar key 3: skill 0 旋风斩, 20 rage
        // Waits for the key-3 cooldown so that the held key casts the skill.
        Phone.waitFor("the skill's cooldown", () -> GameState.actionBar[1][2] <= 0);
        Phone.holdUntil('3', () -> GameState.state == 3);
    }

    @After
    public void unpaid() {
        PayScreen.paid = false;
    }

    @Test
    public void eachPaidItemLandsAndTheGameIsSaved() throws Exception {
        Phone.newGame();
        PayScreen.paid = true;
        int gold = GameState.gold;
        buy(0); // 金钱礼包
        // 金钱礼包 gives 40000 gold; each later paid item also adds 10000.
        assertEquals(gold += 40000, GameState.gold);
        buy(1); // 双倍经验
        assertEquals(gold += 10000, GameState.gold);
        assertEquals(-100, ShopMenu.itemStates[1]); // the double-exp mark, kept in the purchase record
        // The purchase record store keeps the double-exp mark in byte 1 of record 1.
        RecordStore record = RecordStore.openRecordStore("p21", false);
        assertEquals(-100, record.getRecord(1)[1]);
        record.closeRecordStore();
        buy(3); // 龙魂套装 at level 1: 龙魂剑 needs level 5
        // The suit lands in the bag but stays unequipped below the level limit.
        assertTrue(Phone.popupText(), Phone.popupText().contains("等级不足无法装备"));
        assertEquals(1, GameState.getCount(1, 3));
        assertEquals(0, GameState.equipment[1][1]); // still 木剑
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        buy(2); // 连升五级
        assertEquals(6, GameState.level);
        assertEquals(gold += 10000, GameState.gold);
        // Slot 1 header after the automatic save: used, stage, level 6.
        assertArrayEquals(new int[] {1, GameData.stageId, 6}, GameData.slotInfo[0]); // saved after it
        SmsShopTest.openEntry(3); // 龙魂套装 again: bought for good, so no pay screen; 是否立即装备?
        assertFalse(Phone.onPayScreen());
        Phone.press(Phone.FIRE);
        assertEquals(3, GameState.equipment[1][1]); // 龙魂剑 equipped
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        castSkill();
        int rage = GameState.mana;
        // The skill spent rage, so the refill can be seen.
        assertTrue(rage < GameState.maxMana);
        buy(4); // 怒气无限
        assertEquals(gold += 10000, GameState.gold);
        assertEquals(GameState.maxMana, GameState.mana);
        castSkill();
        // A second cast after 怒气无限 leaves rage full.
        assertEquals(GameState.maxMana, GameState.mana); // skills cost no rage any more
    }
}
