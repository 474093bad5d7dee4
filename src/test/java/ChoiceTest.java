import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChoiceTest {
    /** From the zone's story page to its yes/no question (fire held for part of the page to speed it). */
    static void toTheQuestion() {
        CutsceneTest.enterStoryZone();
        // Fire is pressed until the page starts loading, then held for 40 frames.
        Phone.pressUntil(() -> Phone.FIRE, () -> GameScreen.loading);
        Phone.hold(Phone.FIRE, 40);
        Phone.waitFor("the question", () -> !GameScreen.loading);
        // The question gets three frames before the first answer press.
        Phone.frames(3);
    }

    @Test
    public void yesBranchesToTheRewardsWhosePopupsShowAndLandInTheGameState() {
        Phone.newGame();
        toTheQuestion();
        Phone.press(Phone.FIRE); // 愿意
        assertEquals(1, GameData.flags[7]);
        assertTrue(Phone.popupText().contains("获得金钱:|500"));
        assertEquals(1500, GameState.gold);
        assertTrue(CutsceneTest.nextLine().contains("x3"));
        assertEquals(2 + 3, GameState.getCount(5, 1)); // 大还丹
        assertTrue(CutsceneTest.nextLine().contains("|习得技能|"));
        // Bit 1 of learnedSkills is skill 2.
        assertEquals(2, GameState.learnedSkills & 2); // skill 2 雷霆一击 learned
        assertTrue(CutsceneTest.nextLine().contains("获得经验:4"));
        assertEquals(3, GameState.level); // 4 x 50 exp: level 1 -> 3
        // 200 exp minus 25 and 70 used by the two level-ups leaves 105.
        assertEquals(200 - 25 - 70, GameState.exp);
        assertTrue(CutsceneTest.nextLine().contains("升级到:2级！"));
        assertTrue(CutsceneTest.nextLine().contains("升级到:3级！"));
        assertTrue(CutsceneTest.nextLine().startsWith("村长|我这里有些货物"));
        // The bag still holds its 5 小还丹.
        assertEquals(5, GameState.getCount(5, 0)); // the no-branch's 小还丹 was skipped
    }
}
