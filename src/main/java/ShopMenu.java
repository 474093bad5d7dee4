/*
 * Runs a singleton shop screen for paid items. openMenu either shows a browsable list (subState 0)
 * or acts at once on one item. handleInput is polled each frame: it moves the selection, starts an
 * SMS payment through MainCanvas.payScreen, and in state 5 grants the item through
 * applyItemEffect. The static itemStates array records ownership: a negative entry marks a
 * one-time purchase as owned. paint draws a full-screen message for whichever menuState is
 * current. loadConfig fills the partner, channel and colour fields from "/config.hy".
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;

// 商店界面——处理商品选择、短信计费、购买效果以及结果提示的绘制。
public final class ShopMenu {

    /**
     * Indexed by item id 0 to 10. applyItemEffect stores -100 for owned one-time items and 0 for
     * repeatable ones.
     */
    public static byte[] itemStates = new byte[11];
    public static final byte[] tierLevels = {2, 1, 4, 5, 10};
    public static final byte[] initialCodes = {2};
    public static final byte[] lastCodes = {3};
    /**
     * Set to true while a payment request is started or an item effect is applied in state 5.
     */
    public static boolean sending = false;
    public static String partnerCode;
    public static String channelCode;
    /**
     * Default value, replaced by the int read in loadConfig.
     */
    public static int backgroundColor = 16777215;
    public static String appId;
    /**
     * When set, the next handleInput clears it, requests a GameScreen redraw and returns false,
     * which closes the shop.
     */
    public boolean pendingAction = false;
    private static byte selectedIndex;
    private static byte itemCount;
    private static ShopMenu instance;
    private static byte[] menuItems;
    private static boolean hasExtraConfig = false;
    /**
     * Indexed by item id and passed to paySms as the price of the selected item.
     */
    private static byte[] itemPrices = {4, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    // 商品名称
    private static final String[] itemNames = {
            "\u5f00\u542f\u5267\u60c5",           // 0: 开启剧情
            "\u53cc\u500d\u7ecf\u9a8c",            // 1: 双倍经验
            "\u91d1\u94b1\u793c\u5305",             // 2: 金钱礼包
            "\u590d\u6d3b\u9001\u7b49\u7ea7",       // 3: 复活送等级
            "\u8fde\u5347\u4e94\u7ea7 ",           // 4: 连升五级
            "\u9f99\u9b42\u5957\u88c5",             // 5: 龙魂套装
            "\u6b66\u56681",                        // 6: 武器1
            "\u6b66\u56682",                        // 7: 武器2
            "\u6b66\u56683",                        // 8: 武器3
            "\u6b66\u56684",                        // 9: 武器4
            "\u6012\u6c14\u65e0\u9650"              // 10: 怒气无限
    };

    // 购买成功时显示的名称
    private static final String[] itemSuccessNames = {
            "\u5f00\u542f\u5267\u60c5",        // 0: 开启剧情
            "\u83b7\u53d6\u53cc\u500d\u7ecf\u9a8c",  // 1: 获取双倍经验
            "\u83b7\u53d6\u91d1\u94b1\u793c\u5305",    // 2: 获取金钱礼包
            "\u590d\u6d3b\u9001\u7b49\u7ea7",          // 3: 复活送等级
            "\u83b7\u53d6\u8fde\u5347\u4e94\u7ea7",    // 4: 获取连升五级
            "\u83b7\u53d6\u9f99\u9b42\u5957\u88c5",    // 5: 获取龙魂套装
            "\u6b66\u56681",                            // 6
            "\u6b66\u56682",                            // 7
            "\u6b66\u56683",                            // 8
            "\u6b66\u56684",                            // 9
            "\u83b7\u53d6\u6012\u6c14\u503c\u65e0\u9650"   // 10: 获取怒气值无限
    };

    // 商品详情
    private static final String[] itemDetails = {
            "\u62d4\u8d77\u201c\u9f99\u5203\u201d\uff0c\u5f00\u542f\u6240\u6709\u5267\u60c5\uff0c\u8ffd\u5bfb\u771f\u76f8\uff0c\u63ed\u5f00\u4e00\u5207\u7684\u8ff7\u96fe\uff0c\u63ea\u51fa\u6574\u4e2a\u4e8b\u4ef6\u7684\u5e55\u540e\u9ed1\u624b\uff0c\u4e3a\u65cf\u4eba\u62a5\u4ec7\u96ea\u6068\uff01\uff08\u53e6\u8d60\u9001\u706d\u9b42\u5957\u88c5\uff1a\u5723\u9b42\u5203\uff0c\u90aa\u9b42\uff0c \u9b54\u9b42\u76d4\uff0c\u795e\u9b42\u94e04\u4ef6\u795e\u5175\u5229\u5668\u4f53\u9a8c\u65e0\u8fb9\u6740\u622e\uff09\u3002",
            "\u53cc\u500d\u7684\u5347\u7ea7\u901f\u5ea6\uff0c\u53cc\u500d\u7684\u65a9\u6740\u5feb\u611f(\u53e6\u9644\u8d601\u4e07\u91d1\u94b1)\u3002",
            "\u4e00\u4ee3\u5927\u4fa0\u600e\u80fd\u56ca\u4e2d\u7f9e\u6da9\uff1f\u7acb\u5373\u83b7\u5f973\u4e07\u91d1\u94b1\uff0c\u53e6\u989d\u5916\u52a0\u91cf\u8d60\u90011\u4e07\u91d1\u94b1\uff0c\u603b\u51714\u4e07\u91d1\u94b1\u3002",
            "\u539f\u5730\u6ee1\u72b6\u6001\u590d\u6d3b\uff0c\u540c\u65f6\u7b49\u7ea7\u63d0\u9ad83\u7ea7(\u53e6\u9644\u8d6020\u79d2\u65e0\u654c\u65f6\u95f4)\uff0c\u8c01\u6562\u518d\u4e0e\u6211\u5927\u6218\u4e09\u767e\u56de\u5408\uff1f",
            "\u7b49\u7ea7\u77ac\u95f4\u63d0\u9ad85\u7ea7\uff0c\u95ea\u7535\u7684\u5347\u7ea7\u901f\u5ea6(\u53e6\u9644\u8d601\u4e07\u91d1\u94b1)\u3002",
            // 5: 龙魂套装
            "\u9f99\u6e0a\u8eab\u8d1f\u4e0a\u53e4\u5723\u9f99\u8840\u8109\uff0c\u88c5\u5907\u9f99\u9b42\u5957\u88c5\uff08\u542b\u708e\u9f99\u5203\uff0c \u72c2\u9f99 \uff0c\u9b54\u9f99\u76d4 \uff0c\u90aa\u9f99\u94e04\u4ef6\uff09\uff0c\u5e94\u5408\u5929\u610f\uff0c\u6210\u4e3a\u771f\u6b63\u7684\u4eba\u4e2d\u4e4b\u9f99\u3002",
            "",  // 6
            "",  // 7
            "",  // 8
            "",  // 9
            "\u6012\u6c14\u503c\u65e0\u9650\uff0c\u4eab\u53d7\u8d85\u9707\u64bc\u7684\u6740\u622e\u4f53\u9a8c(\u53e6\u9644\u8d601\u4e07\u91d1\u94b1)\u3002 "  // 10: 怒气
    };

    // 已购买时的提示
    private static final String[] serviceMessages = {
            "\u8be5\u670d\u52a1\u5df2\u5f00\u542f",         // 0: 该服务已开启
            "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70"          // 1: 无需重复购买
    };

    // 各商品的计费代码
    private static String[] paymentCodes = {
            "02",  // 0
            "05",  // 1
            "06",  // 2
            "07",  // 3
            "08",  // 4
            "09",  // 5
            "",    // 6
            "",    // 7
            "",    // 8
            "",    // 9
            "10",  // 10
            ""     // 11
    };

    /**
     * Current screen. Values used here are 0 (list), 1 and -1 (payment), 2 (already owned), 3
     * (success), 4 (send failed), 5 (applying), 7 (equip prompt) and 8 (result text). Nothing in
     * this class sets 3, 4 or 5; setMenuState is public.
     */
    private byte menuState;
    /**
     * 0 when opened as a list. Any other value makes result screens close the shop instead of
     * returning to the list.
     */
    public byte subState;
    private boolean needsRedraw = true;

    private ShopMenu() {
    }

    public static ShopMenu getInstance() {
        if (instance == null) {
            // Created on first use, and the same instance is returned afterwards.
            instance = new ShopMenu();
        }
        return instance;
    }

    /**
     * 尝试调用短信发送接口，成功返回 true，出现异常返回 false
     */
    public static boolean canSendSms() {
        try {
            MessageConnection mc = null;
            mc.send(null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 读取 /config.hy 配置
     */
    public static void loadConfig() {
        // Fields must be read in file order: appId, one ignored string, channelCode, partnerCode,
        // colour int, mode flag, one ignored byte, extra flag, then three strings that are read
        // and discarded. On an IOException, fields not yet reached keep their previous values.
        DataInputStream dis = new DataInputStream(getInstance().getClass()
                .getResourceAsStream("/config.hy"));
        try {
            appId = dis.readUTF();
            dis.readUTF();
            channelCode = dis.readUTF();
            partnerCode = dis.readUTF();
            backgroundColor = dis.readInt();
            // A true flag selects Options mode 0 and a false flag selects mode 1.
            if (dis.readBoolean())
                Options.setMode(0);
            else
                Options.setMode(1);

            dis.readByte();
            hasExtraConfig = dis.readBoolean();
            if (hasExtraConfig) {
                dis.readUTF();
                dis.readUTF();
                dis.readUTF().toCharArray();
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Item 4 always goes to payment. An owned set item (5 to 9) goes to equipItems with set index
     * id minus 5, so item 7 uses set 2. Any other owned item shows the already-owned screen.
     * Everything else starts payment.
     */
    private void selectItemAction() {
        switch (menuItems[selectedIndex]) {
            case 4:
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (itemStates[menuItems[selectedIndex]] < 0) {
                    equipItems(menuItems[selectedIndex] - 5);
                    return;
                }
                break;

            default:
                if (itemStates[menuItems[selectedIndex]] < 0) {
                    setMenuState(2);
                    return;
                }
                break;
        }
        setMenuState(1);
    }

    /**
     * defaultItem must be a valid index into items. State 0 shows the list; any other state
     * immediately acts on that item.
     */
    public final void openMenu(byte[] items, int state, byte defaultItem) {
        subState = (byte) state;
        selectedIndex = defaultItem;
        menuItems = items;
        itemCount = (byte) items.length;
        needsRedraw = true;

        switch (state) {
            case 0:
                setMenuState(0);
                break;

            default:
                selectItemAction();
                break;
        }
    }

    public static int getSelectedItem() {
        return menuItems[selectedIndex];
    }

    /**
     * Returning false tells the caller to close the shop, and returning true keeps it open.
     */
    public final boolean handleInput() {
        needsRedraw = true;

        if (pendingAction) {
            pendingAction = false;
            GameScreen.redrawNeeded = true;
            return false;
        }

        switch (menuState) {
            case 3:
                // Key 12304 returns to the list in browse mode, or closes the shop otherwise.
                if (MainCanvas.consumeKey(12304)) {
                    if (subState == 0)
                        setMenuState(0);
                    else
                        return false;
                }
                break;

            case 8:
                if (MainCanvas.consumeKey(12304)) {
                    GameCanvas.showPopup = false;
                    if (subState == 0)
                        setMenuState(0);
                    else
                        return false;
                }
                break;

            case 0:
                // While a popup is showing, this key only dismisses it, and no navigation happens
                // in the same frame.
                if (GameCanvas.showPopup) {
                    if (MainCanvas.consumeKey(12304)) {
                        GameCanvas.showPopup = false;
                    }
                    break;
                }

                if (MainCanvas.consumeKey(8)) {
                    // Moving back from index 0 wraps to the end: with 5 items, index 0 becomes 4.
                    selectedIndex = --selectedIndex < 0 ? (byte) (itemCount - 1)
                            : selectedIndex;
                    break;
                }
                if (MainCanvas.consumeKey(4)) {
                    // Moving forward past the last index wraps to 0: with 5 items, index 4 becomes
                    // 0.
                    selectedIndex = ++selectedIndex >= itemCount ? 0
                            : (byte) selectedIndex;
                    break;
                }
                if (MainCanvas.consumeKey(4112)) {
                    selectItemAction();
                    break;
                }
                if (MainCanvas.consumeKey(8192)) {
                    return false;
                }
                break;

            case 2:
                if (MainCanvas.consumeKey(12304)) {
                    if (subState == 0)
                        setMenuState(0);
                    else
                        return false;
                }
                break;

            case 4:
                if (MainCanvas.consumeKey(4096)) {
                    setMenuState(1);
                    break;
                }
                if (MainCanvas.consumeKey(8192)) {
                    if (subState == 0) {
                        setMenuState(0);
                    } else {
                        return false;
                    }
                }
                break;

            case 5:
                // If applyItemEffect leaves menuState at 5, it also sets pendingAction, so the
                // next call closes the shop before the item could be applied a second time.
                sending = true;
                applyItemEffect();
                sending = false;
                DataTransfer.write(GameData.saveSlot);
                break;

            case 7:
                if (MainCanvas.consumeKey(4112)) {
                    // Set index is the item id minus 5. Each enemyData entry supplies the two
                    // arguments for one piece, and every piece is equipped directly.
                    byte enemyIdx = (byte) (menuItems[selectedIndex] - 5);
                    for (byte i = 0; i < GameData.enemyData[enemyIdx].length; i++) {
                        GameState.getInstance().equip(
                                GameData.createItem(GameData.enemyData[enemyIdx][i][0],
                                        GameData.enemyData[enemyIdx][i][1], 1));
                    }
                    TextTyper.getInstance().startTwoLines("\u88c5\u5907\u6210\u529f".toCharArray(),
                            "\u8bf7\u53ca\u65f6\u5b58\u6863".toCharArray());
                    setMenuState(8);
                    break;
                }
                if (MainCanvas.consumeKey(8192)) {
                    // Declining to equip puts every piece of the same set into the bag instead.
                    for (byte i = 0; i < GameData.enemyData[menuItems[selectedIndex] - 5].length; i++) {
                        GameState.getInstance()
                                .addItem(
                                        GameData
                                                .createItem(
                                                        GameData.enemyData[menuItems[selectedIndex] - 5][i][0],
                                                        GameData.enemyData[menuItems[selectedIndex] - 5][i][1],
                                                        1));
                    }
                    TextTyper.getInstance().startTwoLines("\u7269\u54c1\u5df2\u4fdd\u5b58\u81f3\u80cc\u5305".toCharArray(),
                            "\u8bf7\u53ca\u65f6\u5b58\u6863".toCharArray());
                    setMenuState(8);
                }
                break;
        }
        return true;
    }

    /**
     * 等级满足套装要求时询问是否装备，否则将套装放入背包
     *
     * @param equipIdx
     */
    private void equipItems(int equipIdx) {
        // enemyData is loaded on demand before the set table is read.
        if (GameData.enemyData == null) {
            GameData.loadEnemies();
        }

        boolean canEquip = true;
        for (byte idx = 0; idx < GameData.enemyData[equipIdx].length; idx++) {
            // Equipping is allowed only if no piece needs a higher level than GameState.level. A
            // piece requiring level 30 for a level 25 player stops the check, and the set goes to
            // the bag.
            if (GameData.itemStats[GameData.enemyData[equipIdx][idx][0]][GameData.enemyData[equipIdx][idx][1]][1] > GameState.level) {
                canEquip = false;
                break;
            }
        }

        if (canEquip) {
            setMenuState(7);
            return;
        }

        for (byte idx = 0; idx < GameData.enemyData[equipIdx].length; idx++) {
            GameState.getInstance().addItem(
                    GameData.createItem(GameData.enemyData[equipIdx][idx][0],
                            GameData.enemyData[equipIdx][idx][1], 1));
        }

        TextTyper.getInstance().startTwoLines("\u7b49\u7ea7\u4e0d\u8db3\u65e0\u6cd5\u88c5\u5907".toCharArray(),
                "\u7269\u54c1\u5df2\u4fdd\u5b58\u81f3\u80cc\u5305".toCharArray());
        setMenuState(8);

    }

    /**
     * 切换界面状态
     *
     * @param state -1/1 = 发起短信计费；0、8 = 刷新游戏画面；其余仅记录状态
     */
    public final void setMenuState(int state) {
        // Both -1 and 1 start the payment for the selected item. The item's name, detail, price
        // and payment code, all indexed by item id, are sent to paySms, and payScreen is then
        // shown.
        switch (state) {
            case -1:
            case 1:
                sending = true;
                MainCanvas.getInstance().payScreen.paySms(false, menuItems[selectedIndex],
                        itemNames[menuItems[selectedIndex]],
                        itemDetails[menuItems[selectedIndex]],
                        itemPrices[menuItems[selectedIndex]],
                        16439945,
                        5127726,
                        '\n',
                        paymentCodes[menuItems[selectedIndex]],
                        "6", false, "10086");
                Display.getDisplay(Midlet.midlet).setCurrent(MainCanvas.getInstance().payScreen);
                break;

            case 0:
                GameCanvas.requestRedraw();
                break;

            case 8:
                GameCanvas.requestRedraw();
                break;
        }

        // Stored after the switch, so the payment states are recorded as well.
        menuState = (byte) state;
    }

    public final void paint(Graphics g) {
        // States 2, 3, 4, 5 and 7 each fill the whole 240x320 screen and return. States 1 and -1
        // draw nothing here.
        switch (menuState) {
            case 0:
                break;

            case 2:
                TextRenderer.fillRectColor(g, 5127726, 0, 0, 240, 320);
                for (byte i = 0; i < serviceMessages.length; i++) {
                    TextRenderer.drawStringColored(g, serviceMessages[i], 120,
                            160 - FontHolder.baseOffset + i * 25, 65, 16439945);
                }
                TextRenderer.drawStringColored(g, "\u8fd4\u56de", 2, 314 - FontHolder.lineHeight, 20, 65280);
                return;

            case 3:
                TextRenderer.fillRectColor(g, 5127726, 0, 0, 240, 320);
                TextRenderer.drawStringColored(g, itemSuccessNames[menuItems[selectedIndex]] + "\u6210\u529f!", 120,
                        152 - FontHolder.baseOffset, 17, 16439945);
                TextRenderer.drawStringColored(g, "\u8bf7\u6ce8\u610f\u5b58\u76d8", 120, 177 - FontHolder.baseOffset, 17, 16711680);
                TextRenderer.drawStringColored(g, "\u8fd4\u56de", 2, 314 - FontHolder.lineHeight, 20, 65280);
                return;

            case 4:
                TextRenderer.fillRectColor(g, 5127726, 0, 0, 240, 320);
                TextRenderer.drawStringColored(g, "\u53d1\u9001\u5931\u8d25", 120, 152 - FontHolder.baseOffset, 17, 16439945);
                TextRenderer.drawStringColored(g, "\u662f\u5426\u91cd\u65b0\u53d1\u9001\uff1f", 120,
                        177 - FontHolder.baseOffset, 17, 16711680);
                TextRenderer.drawConfirmButtons(g);
                return;

            case 5:
                TextRenderer.fillRectColor(g, 5127726, 0, 0, 240, 320);
                TextRenderer.drawStringColored(g, "\u53d1\u9001\u4e2d", 120, 152 - FontHolder.baseOffset, 17, 16439945);
                return;

            case 7:
                TextRenderer.fillRectColor(g, 5127726, 0, 0, 240, 320);
                TextRenderer.drawStringColored(g, itemSuccessNames[menuItems[selectedIndex]] + "\u6210\u529f", 120,
                        152 - FontHolder.baseOffset - FontHolder.lineHeight, 17, 16439945);
                TextRenderer.drawStringColored(g, "\u662f\u5426\u7acb\u5373\u88c5\u5907?", 120,
                        152 - FontHolder.baseOffset, 17, 16439945);
                TextRenderer.drawConfirmButtons(g);
            // State 7 falls through to this return after drawing its buttons.
            default:
                return;

            case 8:
                // With subState nonzero, state 8 draws nothing.
                if (subState != 0) {
                    return;
                }
                break;
        }

        // States 0 and 8 draw nothing here; they only clear needsRedraw.
        if (!needsRedraw)
            return;

        needsRedraw = false;
    }

    /**
     * 商品 0（开启剧情）是否已购买
     */
    public static boolean isFirstItemLocked() {
        // Returns true once item 0 has been bought and marked with a negative state.
        if (itemStates[0] < 0) {
            return true;
        }
        return false;
    }

    /**
     * 商品 10（怒气无限）是否已购买
     */
    public static boolean isItemCapped() {
        // Returns true once item 10 has been bought and marked with a negative state.
        if (itemStates[10] < 0) {
            return true;
        }
        return false;
    }

    /**
     * 计费完成后发放所选商品的效果并存档
     */
    final void applyItemEffect() {
        // One-time items (0, 1, 5 to 10) are marked -100, so selectItemAction later reports them
        // as owned. Items 2, 3 and 4 are reset to 0, so they can be bought again.
        switch (menuItems[selectedIndex]) {
            case 0:
                itemStates[menuItems[selectedIndex]] = -100;
                break;

            case 1:
                GameState.getInstance();
                GameState.addGold(10000);
                itemStates[menuItems[selectedIndex]] = -100;
                break;

            case 2:
                itemStates[menuItems[selectedIndex]] = 0;
                GameState.getInstance();
                GameState.addGold(40000);
                break;

            case 3:
                itemStates[menuItems[selectedIndex]] = 0;
                // Adds 99999 hp, raises the level by 3, then applies effect 0 with a value of 500.
                GameState.player.adjustHp(99999);
                GameState.addLevel(3);
                GameState.player.setEffect(0, 0, 500);
                break;

            case 4:
                itemStates[menuItems[selectedIndex]] = 0;
                GameState.addLevel(5);
                GameState.getInstance();
                GameState.addGold(10000);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Set items return early. That skips the s21/s22 save and the screen change, so
                // menuState stays at whatever equipItems chose (7 or 8).
                itemStates[menuItems[selectedIndex]] = -100;
                equipItems(menuItems[selectedIndex] - 5);
                GameData.getInstance();
                DataTransfer.write(GameData.saveSlot);
                return;

            case 10:
                itemStates[menuItems[selectedIndex]] = -100;
                GameState.addMana(200);
                GameState.getInstance();
                GameState.addGold(10000);
                break;
        }

        // Save slot 0 writes "s21" and any other slot writes "s22". The save data is then written
        // again through DataTransfer.
        GameData.getInstance().saveGame(GameData.saveSlot == 0 ? "s21" : "s22");
        GameData.getInstance();
        DataTransfer.write(GameData.saveSlot);

        // In browse mode, item 0 closes the shop through pendingAction while other items go back
        // to the list. In direct mode, the shop always closes.
        if (subState == 0) {
            if (menuItems[selectedIndex] == 0) {
                pendingAction = true;
            } else {
                setMenuState(0);
            }
        } else {
            pendingAction = true;
        }

    }

}
