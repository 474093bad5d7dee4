/*
 * Starts a new game and checks key 0 opens the quest panel (state 3) with quest 1 selected, and
 * that 0, or 0 then 5, returns play to state 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestPanelTest {
    @Test
    public void keyZeroOpensTheCurrentQuestAndZeroOrFiveClosesIt() {
        Phone.newGame();
        Phone.press('0');
        assertEquals(3, GameCanvas.state);
        assertTrue(GameCanvas.panelOpen);
        GameScreen screen = GameScreen.getInstance();
        short[] shown = (short[]) Phone.field(screen, "selectedData");
        assertEquals(1, shown[(Integer) Phone.field(screen, "menuSel")]); // quest 1 初入江湖, active at the start
        Phone.press('0');
        assertEquals(1, GameCanvas.state);
        // The panel is reopened so that key 5 can be shown closing it as well.
        Phone.press('0');
        Phone.press('5');
        assertEquals(1, GameCanvas.state);
        assertFalse(GameCanvas.panelOpen);
    }
}
