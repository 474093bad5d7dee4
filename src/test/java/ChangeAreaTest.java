import static org.junit.Assert.*;

import org.junit.Test;

public class ChangeAreaTest {
    @Test
    public void theExitTileWarpsTheHeroToTheOtherStageAtItsEntryPoint() {
        Phone.newGame();
        Phone.holdUntil(Phone.UP, () -> GameCanvas.state != 1); // up the path to the exit in row 0
        // untilPlay waits until the stage change has finished.
        Phone.untilPlay();
        assertEquals(1, GameData.stageId);
        assertEquals(160, GameState.player.posX);
        assertEquals(420, GameState.player.posY);
        // Object slot 0 now holds stage 1's chest, so that stage's objects were loaded.
        assertEquals(100, GameCanvas.sprites[0].posY); // stage 1's objects: its chest at (160,100)
        Phone.holdUntil(Phone.DOWN, () -> GameCanvas.state != 1); // and back through stage 1's exit in row 29
        Phone.untilPlay();
        assertEquals(0, GameData.stageId);
        assertEquals(160, GameState.player.posX);
        // Stage 0's entry point from stage 1 is (160,60).
        assertEquals(60, GameState.player.posY);
    }
}
