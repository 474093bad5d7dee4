/*
 * Plays the quest line through to the ending. The test accepts the elder's quest, fights the
 * monster in sprite slot 4 until flags[2] turns -1, then talks to the elder again. That switches
 * MainCanvas to the KeyQuestLog scene, and a fire press there leads on to the QuestLog scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    /** Walks to the right of the village elder (NPC 0 at (100,330)), talks to him and pages his lines. */
    static void talkToTheElder() {
        // The direction comes from which side of row 345 the hero is on. The target is a 2 px band
        // because a held key moves the hero several pixels per frame, so an exact row could be
        // skipped.
        Phone.holdUntil(GameState.player.posY > 345 ? Phone.UP : Phone.DOWN, () -> Math.abs(GameState.player.posY - 345) <= 2);
        Phone.holdUntil(Phone.LEFT, () -> GameState.player.posX <= 100);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the elder's line", () -> GameCanvas.showPopup);
        Phone.pressUntil(() -> Phone.FIRE, () -> !GameCanvas.showPopup);
    }

    @Test
    public void afterTheQuestTheEldersScriptEndsTheGameAndAKeyLeadsBackToTheTitle() {
        Phone.newGame();
        talkToTheElder();
        Phone.press(Phone.SOFT_LEFT); // 愿意
        Phone.untilPlay();
        assertEquals(1, GameData.flags[2]); // quest 2 讨伐黄巾: beat a 黄巾兵
        Creature monster = (Creature) GameCanvas.sprites[4];
        Phone.holdUntil(Phone.RIGHT, () -> GameState.player.posX >= 200);
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY - monster.posY < 40);
        // Each round turns the hero up toward the monster and strikes once. The loop fails after
        // 30 rounds, so a monster that never dies cannot hang the test.
        for (int i = 0; GameData.flags[2] != -1; i++) {
            assertTrue("the 黄巾兵 still stands", i < 30);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        talkToTheElder();
        assertTrue(Phone.popupText().startsWith("村长|你击败了黄巾贼！"));
        Phone.waitFor("the ending scene", () -> MainCanvas.getInstance().getScene() == KeyQuestLog.getInstance());
        // Gives the ending scene 30 frames to run before the fire press.
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> MainCanvas.getInstance().getScene() == QuestLog.getInstance());
    }
}
