/*
 * Starts the MIDlet and checks that the title scene is current. Three fire presses then choose
 * start, new game and slot 1, and the test waits until the game scene takes over.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TitleTest {
    @Test
    public void theMidletStartsAtTheTitleSceneWhichAnswersTheKeys() {
        Phone.start();
        assertSame(QuestLog.getInstance(), MainCanvas.getInstance().getScene());
        Phone.press(Phone.FIRE); // 开始游戏
        Phone.press(Phone.FIRE); // new game
        Phone.press(Phone.FIRE); // the empty slot 1
        Phone.waitFor("the game scene", () -> MainCanvas.getInstance().getScene() == GameCanvas.getInstance());
    }
}
