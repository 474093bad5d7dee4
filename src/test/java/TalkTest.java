import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest {
    @Test
    public void fireNextToTheNpcRunsItsTalkAndTheSoftKeyChoiceLeadsToDifferentLines() {
        Phone.newGame();
        Phone.holdUntil(Phone.LEFT, () -> GameState.player.posX <= 100);
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 345); // below 村长 at (100,330)
        assertEquals("再想想", ask()[1]);
        Phone.press(Phone.SOFT_RIGHT); // 再想想
        assertTrue(Phone.popupText().startsWith("村长|那你准备好了再来找我。"));
        Phone.untilPlay();
        // Refusing sets flags[1] to 1; agreeing later sets it to -1 and flags[2] to 1.
        assertEquals(1, GameData.flags[1]);
        assertEquals("愿意", ask()[0]);
        Phone.press(Phone.SOFT_LEFT); // 愿意
        assertTrue(Phone.popupText().startsWith("赵云|交给我吧！"));
        Phone.untilPlay();
        assertEquals(-1, GameData.flags[1]);
        assertEquals(1, GameData.flags[2]);
    }

    // FIRE starts the talk: the name plate and the question typed out; FIRE pages on until the soft keys are offered
    private static String[] ask() {
        Phone.press(Phone.FIRE);
        assertEquals(6, GameCanvas.state);
        assertTrue(Phone.popupText().startsWith("村长|年轻人，黄巾贼在北边扎营"));
        assertTrue((Integer) Phone.field(TextTyper.getInstance(), "pos") < 20); // still typing
        // Fetched before paging: the loop relies on the script filling this same array.
        String[] keys = (String[]) Phone.field(ScriptRunner2.getInstance(), "textLines");
        // At most five pages; textLines[0] is set once the soft-key choice is offered.
        for (int i = 0; i < 5 && keys[0] == null; i++) {
            Phone.press(Phone.FIRE);
        }
        return keys;
    }
}
