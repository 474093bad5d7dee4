/*
 * Drives the character menu with key sequences and checks the results in GameState fields, popup
 * text and screen pixels. Phone.start boots the MIDlet once per JVM, so every test in this class
 * shares one running game, and @Before starts a new game only if the scene has left GameCanvas.
 * Gold, bag contents and skill levels therefore carry over from one test to the next. Each test
 * must end in play through backToPlay, which the next test's @Before asserts.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The character menu (left soft key in play): tabs, status, bag, gold shop, skills, quest log. */
public class MenuTest {
    /**
     * Short aliases keep the long key sequences readable.
     */
    static final int F = Phone.FIRE, U = Phone.UP, D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT;

    static GameScreen menu() {
        return GameScreen.getInstance();
    }

    /** Opens the menu on a tab (0 status, 1 bag, 2 skills, 3 quests), then presses the keys. */
    static void tab(int tab, int... then) {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, GameCanvas.state);
        // The cursor wraps over five tabs, so this loop ends within four presses.
        while (menu().cursor != tab) {
            Phone.press(R);
        }
        Phone.press(F);
        // Opening tab n puts the menu in state n+1. For example, the bag (tab 1) is state 2, and
        // the gold shop reached from it is state 8.
        assertEquals(tab + 1, menu().state);
        Phone.keys(then);
    }

    static void backToPlay() {
        // The first soft key leaves the open tab and the test waits for the tab row (state 0). The
        // second soft key closes the menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the tabs", () -> menu().state == 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, GameCanvas.state);
    }

    static void popup(String text, int... then) {
        // Failure messages carry the popup text, so a wrong popup can be seen in the test report.
        assertTrue(Phone.popupText(), GameCanvas.showPopup && Phone.popupText().contains(text));
        Phone.keys(F);
        Phone.keys(then);
    }

    static int count(int kind, int id) {
        return GameState.getCount(kind, id);
    }

    @Before
    public void inPlay() {
        Phone.start();
        if (!(MainCanvas.getInstance().getScene() instanceof GameCanvas)) {
            Phone.newGame();
        }
        assertEquals(1, GameCanvas.state);
        // Tests lower HP and the game is shared, so HP is reset to the value a new game starts
        // with.
        GameState.player.hp = GameState.player.getStatBonus((byte) 5);
    }

    @Test
    public void tabsAndStatus() {
        Phone.press(Phone.SOFT_LEFT);
        int tab = menu().cursor;
        Phone.keys(L);
        // Left wraps modulo 5, so cursor 0 goes to 4.
        assertEquals((tab + 4) % 5, menu().cursor);
        // Each tab is 48 px wide, so five tabs fill the 240 px screen, and pixel (48·n+1, 1) lies
        // inside tab n.
        assertEquals(0xFFD700, Phone.pixel((tab + 4) % 5 * 48 + 1, 1)); // the chosen tab lit
        Phone.keys(R);
        assertEquals(0xFFD700, Phone.pixel(tab * 48 + 1, 1));
        Phone.keys(Phone.SOFT_RIGHT);
        GameState.player.hp /= 2;
        GameState.mana = GameState.maxMana;
        tab(0);
        Phone.frames(2);
        // The bar starts at x 129 and is 84 px long at full HP, so half HP fills 42 px. That makes
        // x 169 (40 px in) red and x 173 (44 px in) not red.
        assertEquals(0xE02020, Phone.pixel(129 + 40, 77)); // HP bar, 84 px when full: half
        assertNotEquals(0xE02020, Phone.pixel(129 + 44, 77));
        assertEquals(0x2060E0, Phone.pixel(129 + 80, 100)); // rage bar, full
        backToPlay();
    }

    @Test
    public void bagEquipsUsesSetsAndSells() {
        GameState.player.hp -= 100;
        Object attack = GameState.getInstance().mainProc;
        tab(1, F, F, F); // weapons: 铁剑, 装备
        popup("装备成功", Phone.SOFT_RIGHT, D, D, D, D); // to the items: 小还丹
        assertEquals(1, GameState.equipment[1][1]);
        assertEquals(1, count(1, 0)); // 木剑 back in the bag
        assertNotSame(attack, GameState.getInstance().mainProc); // the new weapon's attack script
        int potions = count(5, 0), hp = GameState.player.hp, gold = GameState.gold;
        Phone.keys(F, F, F); // 使用
        popup("使用成功", F, D, F, R, R, R, F); // 快捷, slot 3 (key 9)
        // HP was lowered by 100 first, so the potion's 80 is not capped by full HP.
        assertEquals(hp + 80, GameState.player.hp);
        assertEquals(potions - 1, count(5, 0));
        popup("设置成功", F, D, D, F, R, F); // 出售 2
        // The slot holds kind 5, id 0; its third entry is the one CooldownTest waits on as the
        // cooldown, and it is 0 here.
        assertArrayEquals(new short[] {5, 0, 0}, GameState.actionBar[3]);
        popup("出售成功", Phone.SOFT_RIGHT);
        assertEquals(gold + 2 * 2 * 5, GameState.gold); // 2 x price 2 x 5
        // Three fewer potions: one was drunk and two were sold.
        assertEquals(potions - 3, count(5, 0));
        backToPlay();
    }

    @Test
    public void bagRefusesAWeaponAboveTheLevelAndAPotionAtFullHp() {
        GameState.getInstance().addItem(GameData.createItem(1, 2, 1)); // 青釭剑, level 3, the last weapon
        int potions = count(5, 0);
        tab(1, F, R, R, R, R, F, F);
        popup("等级不足", Phone.SOFT_RIGHT, D, D, D, D, F, F, F);
        assertEquals(1, count(1, 2));
        popup("生命值已满", Phone.SOFT_RIGHT);
        assertEquals(potions, count(5, 0));
        backToPlay();
    }

    @Test
    public void goldShopSellsAQuantity() {
        int gold = GameState.gold, potions = count(5, 0);
        tab(1, D, D, D, D, D, F); // category 5: the shop
        assertEquals(8, menu().state);
        Phone.keys(F, R, R, F); // 小还丹 x3
        popup("购买成功", Phone.SOFT_RIGHT);
        // Three potions at 2 × 20 gold each cost 120.
        assertEquals(gold - 3 * 2 * 20, GameState.gold); // 3 x price 2 x 20
        assertEquals(potions + 3, count(5, 0));
        assertEquals(2, menu().state);
        backToPlay();
    }

    @Test
    public void goldShopCountsOneToAHundredAndWantsTheGold() {
        int gold = GameState.gold, potions = count(5, 0);
        tab(1, D, D, D, D, D, F, F, L);
        // The quantity wraps from 1 down to 100, and the next Right press takes it back to 1.
        assertEquals(100, Phone.field(menu(), "subSel2"));
        Phone.keys(R);
        assertEquals(1, Phone.field(menu(), "subSel2"));
        Phone.keys(L, F); // 100 x 40 gold
        popup("金钱不足");
        assertEquals(gold, GameState.gold);
        assertEquals(potions, count(5, 0));
        refusePayment(); // dismissing it offers the SMS gold pack
        Phone.keys(Phone.SOFT_RIGHT);
        backToPlay();
    }

    // the SMS pay screen after 金钱不足: answered unpaid, then 发送失败 / 是否重新发送?: no
    static void refusePayment() {
        Phone.answerPayScreen();
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.showEffects);
    }

    @Test
    public void skillUpgradedForGoldHitsHarderFromTheActionBar() {
        int level = GameState.heroLevels[0], magic = GameState.player.stats[7], gold = GameState.gold;
        tab(2, F, F); // 旋风斩: upgrade, yes
        popup("技能升级成功");
        assertEquals(level + 1, GameState.heroLevels[0]);
        // An upgrade costs the current level × 100; for example, level 2 to 3 costs 200, as the
        // next test relies on.
        assertEquals(gold - level * 100, GameState.gold);
        backToPlay();
        MainCanvas.getInstance().keyPressed('3'); // action-bar slot 1: skill 0
        Phone.waitFor("the skill", () -> GameState.state == 3);
        // level is the value read before the upgrade, so the bonus is 10 + 5 × (new level − 1).
        // Upgrading from level 1 to 2 therefore adds 15.
        assertEquals(magic + 10 + level * 5, GameState.player.stats[7]); // 10, +5 a level
        MainCanvas.getInstance().keyReleased('3');
        Phone.waitFor("the skill's end", () -> GameState.state == 0);
    }

    @Test
    public void skillsStopAtLevelFiveAndWantTheGold() {
        int gold = GameState.gold;
        // Level 5 is the cap, so the first press gets the full-level popup.
        GameState.heroLevels[0] = 5;
        tab(2, F);
        popup("该技能已满级");
        GameState.heroLevels[0] = 2;
        GameState.gold = 199;
        Phone.keys(F, F);
        popup("金钱不足"); // 2 -> 3 costs 200
        assertEquals(2, GameState.heroLevels[0]);
        assertEquals(199, GameState.gold);
        refusePayment();
        GameState.gold = gold;
        backToPlay();
    }

    @Test
    public void questLogListsActiveThenFinishedWithTheChosenOnesText() {
        Phone.holdUntil(L, () -> GameState.player.posX <= 100);
        Phone.holdUntil(U, () -> GameState.player.posY <= 345);
        Phone.press(F); // 村长: 愿意 finishes quest 1 and gives quest 2
        // The test keeps choosing the left option until quest 1's flag reads -1, which marks it
        // finished.
        while (GameData.flags[1] != -1) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.untilPlay();
        tab(3);
        assertTrue(shows(0xFFD233, 53)); // row 0: 讨伐黄巾, active
        assertTrue(shows(0x5D5D5D, 83)); // row 1: 初入江湖, finished, grey
        String text = description();
        // The pixel values are comma-joined decimals, and the leading comma lets ",65280,"
        // (0x00FF00) match only a whole value, never the tail of a longer number.
        assertTrue(("," + text).contains(",65280,")); // the chosen quest's text, green
        Phone.keys(D);
        // Moving down selects the other quest, so the text area must draw different pixels.
        assertNotEquals(text, description());
        backToPlay();
    }

    static boolean shows(int colour, int y) {
        // Scans a 170 × 25 box starting at row y for any pixel of the colour.
        for (int x = 22; x < 192; x++) {
            for (int j = y; j < y + 25; j++) {
                if (Phone.pixel(x, j) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    static String description() {
        StringBuilder b = new StringBuilder();
        // Reads the 160 × 40 text area as one string, so two snapshots can be compared.
        for (int y = 195; y < 235; y++) {
            for (int x = 40; x < 200; x++) {
                b.append(Phone.pixel(x, y)).append(',');
            }
        }
        return b.toString();
    }
}
