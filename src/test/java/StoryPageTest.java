/*
 * Enters the story zone and pages with fire until the story page loads. Then it waits for white
 * text in the first line's band and checks the picture's top row. Fire is held to speed up the
 * typing, and the question that follows is answered yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryPageTest {
    @Test
    public void theStoryPageTypesItsTextOverItsPictureFasterWithFireAndTheScriptGoesOn() {
        Phone.newGame();
        CutsceneTest.enterStoryZone();
        Phone.pressUntil(() -> Phone.FIRE, () -> GameScreen.loading);
        int start = MainCanvas.frameCount;
        Phone.waitFor("the first line of /s/tt0.hy", () -> {
            for (int x = 50; x < 190; x++) {
                if (Phone.pixel(x, 130) == 0xFFFFFF) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(0x283C78, Phone.pixel(120, 0)); // the top row of /u/tt0.png
        Phone.hold(Phone.FIRE, 40);
        Phone.waitFor("the end of the story page", () -> !GameScreen.loading);
        // This is counted from when loading began, so the wait for the first white pixel is
        // included.
        int took = MainCanvas.frameCount - start;
        assertTrue("took " + took, took < 250); // 75 glyphs x 4 frames = 300 without fire
        Phone.press(Phone.FIRE); // the yes/no question that follows: yes
        assertEquals(1, GameData.flags[7]);
    }
}
