import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The system menu (right soft key in play): save, volume, help, exit to the title. */
public class SystemMenuTest {
    static final int F = Phone.FIRE, U = Phone.UP, D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT;

    /** In play; from the title (at first, or after exit) by a new game in slot 1, overwriting it once it is saved. */
    @Before
    public void inPlay() {
        Phone.start();
        if (MainCanvas.getInstance().getScene() == QuestLog.getInstance()) {
            Phone.keys(F, F, F); // 开始游戏, new game, slot 1
            // Slot 1's header is non-zero only once it holds a save; then the overwrite question
            // takes UP, FIRE.
            if (GameData.slotInfo[0][0] != 0) {
                Phone.keys(U, F); // overwrite: yes
            }
            Phone.waitFor("the game scene", () -> MainCanvas.getInstance().getScene() == GameCanvas.getInstance());
            Phone.untilPlay();
        }
        assertEquals(1, GameCanvas.state);
    }

    /** Right soft key, down to entry n of the nine (5 save, 6 volume, 7 help, 8 exit), confirm. */
    static void open(int entry) {
        Phone.press(Phone.SOFT_RIGHT);
        // State 7 is the system menu.
        assertEquals(7, GameCanvas.state);
        for (int i = 0; i < entry; i++) {
            Phone.press(D);
        }
        Phone.press(F);
        // Entries 5..8 open panel states 1..4.
        assertEquals(entry - 4, GameScreen.getInstance().state);
    }

    static void repeat(int key, int n) {
        for (int i = 0; i < n; i++) {
            Phone.press(key);
        }
    }

    @Test
    public void saveWritesTheSlotWithItsHeader() throws Exception {
        // A distinct gold value to find in the saved bytes.
        GameState.gold = 4321;
        open(5);
        Phone.press(F); // yes
        assertTrue(Phone.popupText().contains("存档成功!"));
        RecordStore store = RecordStore.openRecordStore("s21", false);
        // Record 1 is the slot header: 1, 0, stage, 0, level.
        assertArrayEquals(new byte[] {1, 0, (byte) GameData.stageId, 0, (byte) GameState.level}, store.getRecord(1));
        // Gold is the int at bytes 13..16 of record 2.
        assertEquals(4321, new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(2), 13, 4)).readInt());
        store.closeRecordStore();
        assertArrayEquals(new int[] {1, GameData.stageId, GameState.level}, GameData.slotInfo[0]);
        Phone.keys(F, Phone.SOFT_RIGHT);
    }

    @Test
    public void volumeGoesZeroToEightAsBarsThroughTheSoundManager() {
        int[] level = {-1};
        ClassLoader cl = getClass().getClassLoader();
        // The volume control records the last setLevel argument; its other methods return null.
        VolumeControl control = (VolumeControl) Proxy.newProxyInstance(cl, new Class<?>[] {VolumeControl.class},
                (p, m, a) -> m.getName().equals("setLevel") ? level[0] = (Integer) a[0] : null);
        // The player proxy answers every call with the control, so getControl returns it.
        SoundManager.player = (Player) Proxy.newProxyInstance(cl, new Class<?>[] {Player.class}, (p, m, a) -> control);
        open(6);
        // Five presses from 4 reach 0; the fifth shows the floor holds.
        repeat(L, 5); // from 4
        assertEquals(0, SoundManager.volume);
        assertEquals(0, level[0]);
        assertTrue(shows(0xFFFFFF, 88, 160)); // bar 1 blank
        // Nine presses from 0 pass 8, so the top holds too; volume 8 gives level 100.
        repeat(R, 9);
        assertEquals(100, level[0]);
        assertTrue(shows(0xFF0000, 88, 160)); // bars 1..8 red
        assertTrue(shows(0xFF0000, 158, 160));
        Phone.press(L);
        assertEquals(7, SoundManager.volume);
        // 7 x 100 / 8 = 87.5, truncated to 87.
        assertEquals(87, level[0]);
        assertTrue(shows(0xFFFFFF, 158, 160));
        // Drop the proxy so later tests do not drive it.
        SoundManager.player = null;
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    }

    // the panel is redrawn every frame: read between frames, never while it is half drawn
    static boolean shows(int colour, int x, int y) {
        for (int i = 0; i < 3; i++, Phone.frames(1)) {
            if (Phone.pixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void helpScrollsWithinItsText() {
        open(7);
        Phone.press(U);
        assertEquals(0, Phone.field(GameScreen.getInstance(), "subSel")); // first line on top
        Phone.press(D);
        assertEquals(1, Phone.field(GameScreen.getInstance(), "subSel"));
        // 21 more presses run past the end; the top line stops 5 lines from the end.
        repeat(D, 21);
        assertEquals(GameScreen.getInstance().helpText.length - 5, Phone.field(GameScreen.getInstance(), "subSel")); // the last 5 lines
        repeat(U, 2);
        assertEquals(GameScreen.getInstance().helpText.length - 7, Phone.field(GameScreen.getInstance(), "subSel"));
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
    }

    @Test
    public void exitAsksAndYesReturnsToTheTitle() {
        open(8);
        // DOWN picks no, and FIRE closes the question back to the panel list.
        Phone.keys(D, F); // no
        assertEquals(0, GameScreen.getInstance().state);
        assertSame(GameCanvas.getInstance(), MainCanvas.getInstance().getScene());
        Phone.keys(F, F); // exit, yes
        Phone.waitFor("the title", () -> MainCanvas.getInstance().getScene() == QuestLog.getInstance());
    }

    @Test
    public void aNewGameAfterExitOpensItsOwnBag() {
        // A second weapon, so the old bag differs from a new game's.
        GameState.getInstance().addItem(GameData.createItem(1, 2, 1)); // 2 weapons in this game
        Phone.press(Phone.SOFT_LEFT);
        // Step the menu cursor to the bag.
        while (GameScreen.getInstance().cursor != 1) {
            Phone.press(R);
        }
        Phone.keys(F, Phone.SOFT_RIGHT); // the bag, left on its tab
        Phone.waitFor("the tabs", () -> GameScreen.getInstance().state == 0);
        Phone.press(Phone.SOFT_RIGHT);
        open(8);
        Phone.press(F);
        Phone.waitFor("the title", () -> MainCanvas.getInstance().getScene() == QuestLog.getInstance());
        // A new game from the title, overwriting slot 1.
        inPlay();
        Phone.keys(Phone.SOFT_LEFT, F); // the bag tab again: the new game's 1 weapon
        assertEquals(1, Phone.field(GameScreen.getInstance(), "itemCount"));
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitFor("the tabs", () -> GameScreen.getInstance().state == 0);
        Phone.press(Phone.SOFT_RIGHT);
    }
}
