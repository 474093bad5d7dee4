import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WorldMapTest {
    @Test
    public void theMapListsTheUnlockedWaypointsCurrentFirstAndChoosingAnotherLoadsThatStage() {
        Phone.newGame();
        assertFalse(GameData.partyJoined[0] || GameData.partyJoined[1]);
        CutsceneTest.enterStoryZone();
        // story page, question, shops (the right soft key closes them), waypoints unlocked (op 28), the map
        Phone.pressUntil(() -> GameCanvas.paused ? Phone.SOFT_RIGHT : Phone.FIRE, () -> GameCanvas.showBanner);
        assertArrayEquals(new short[] {0, 1}, (short[]) Phone.field(GameScreen.getInstance(), "selectedData")); // 桃园村 (current) first, 黄巾营地
        Phone.press(Phone.DOWN);
        // DOWN moves to 黄巾营地, entry 1.
        assertEquals(1, Phone.field(GameScreen.getInstance(), "menuSel"));
        Phone.press(Phone.FIRE);
        // Waits until stage 1 is set and the state has left 0.
        Phone.waitFor("stage 1", () -> GameData.stageId == 1 && GameCanvas.state != 0);
        // Stage 1 puts the hero at its entry point, (160,420).
        assertEquals(160, GameState.player.posX);
        assertEquals(420, GameState.player.posY);
        Phone.untilPlay(); // stage 1's entry narration
        // Entering stage 1 makes character 1 the leader.
        assertEquals(1, GameData.leaderId);
    }
}
