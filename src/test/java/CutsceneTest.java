import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {
    /** From the start of stage 0, walks round to the story zone 0 at (60,140); its script block takes over. */
    static void enterStoryZone() {
        // Left to the wall, up to the zone's row, then right until the zone's script runs (state
        // 6).
        Phone.holdUntil(Phone.LEFT, () -> GameState.player.posX <= 30);
        Phone.holdUntil(Phone.UP, () -> GameState.player.posY <= 140);
        Phone.holdUntil(Phone.RIGHT, () -> GameCanvas.state == 6);
    }

    /** Presses fire until the popup shows other text than before; returns the new text. */
    static String nextLine() {
        String before = Phone.popupText();
        // Compares with the earlier text, since the popup stays open from line to line.
        Phone.pressUntil(() -> Phone.FIRE, () -> !Phone.popupText().equals(before));
        return Phone.popupText();
    }

    @Test
    public void theZoneBlockStagesTheSceneTalksWithPortraitsAndHandsControlBack() {
        Phone.newGame();
        enterStoryZone();
        Phone.waitFor("rain", () -> GameCanvas.getInstance().effectTimer == -1);
        // Each effect needs frames to show, so these are waits rather than checks.
        Phone.waitFor("the screen colour", () -> Phone.pixel(5, 5) == 0x301010);
        Phone.waitFor("the camera pan", () -> GameCanvas.cameraY > 100);
        Sprite npc = GameCanvas.sprites[0];
        Phone.waitFor("the NPC's line", () -> GameCanvas.showPopup);
        assertEquals(90, npc.posX);
        assertEquals(180, npc.posY);
        assertEquals(2, npc.moveMode); // turned left, to the hero at (32,140)
        assertTrue(Phone.popupText(), Phone.popupText().startsWith("村长|等等！"));
        Phone.waitFor("the NPC's portrait /f/0 on the left (/s/nh.hy)", () -> Phone.pixel(2, 170) == 0x2E5E2E);
        assertTrue(nextLine().startsWith("赵云|让我看看。"));
        Phone.waitFor("the hero's portrait /f/1 on the right", () -> Phone.pixel(237, 170) == 0x2E3E7E);
        Phone.pressUntil(() -> Phone.FIRE, () -> !GameCanvas.showPopup);
        Phone.waitFor("the wave picture", () -> Phone.pixel(120, 5) == 0x203048); // /n/b0 instead of the map
        // story page, question, shops (the right soft key closes them), world map (the right soft key cancels)
        Phone.pressUntil(() -> GameCanvas.paused || GameCanvas.showBanner ? Phone.SOFT_RIGHT : Phone.FIRE, () -> GameCanvas.state == 1);
        assertEquals(0, GameCanvas.getInstance().effectTimer); // rain off
        // The block leaves the NPC at (100,330), where the elder is talked to in other tests.
        assertEquals(100, npc.posX);
        assertEquals(330, npc.posY);
        Phone.holdUntil(Phone.DOWN, () -> GameState.player.posY > 160);
        groupMovesKeepTheirOwnGroups();
    }

    // A script of group moves (ScriptRunner2 ops 50 and 2) on the 黄巾兵 and the chests, run as a trigger's block is
    static void groupMovesKeepTheirOwnGroups() {
        Sprite chest0 = GameCanvas.sprites[1], chest1 = GameCanvas.sprites[2];
        ScriptRunner2 runner = ScriptRunner2.getInstance();
        // The op arrays replace the runner's script by reflection. (byte) 200 is -56 in a signed
        // byte, so the checks at (200,200) need the coordinates read as unsigned.
        Phone.set(runner, "opcodes", new byte[][] {
                {50, 0, 7, 0, 0, 0, -1},                    // formation 0 (one point): the 黄巾兵 there at once
                {2, 0, 4, 0, 0, 100, 0, 100, 0, 0, -1, 0},  // chest 0 to (100,100) at once
                {9, 0},                                     // side by side:
                {2, 0, 7, 0, 0, 120, 0, 120, 0, 5, -1, 0},  //   the 黄巾兵 to (120,120) in 5 frames
                {2, 0, 4, 1, 0, (byte) 200, 0, (byte) 200, 0, 20, -1, 0}, // chest 1 to (200,200) in 20 frames
                {9, 1},                                     // until both are there
                {12}});                                     // back to play
        // Resets to the first op; running plus state 6 hand control to the script.
        Phone.set(runner, "pc", 0);
        Phone.set(runner, "running", true);
        GameCanvas.getInstance().setState(6);
        Phone.waitFor("the script's end", () -> GameCanvas.state == 1);
        // Each chest is at its own target, so the 黄巾兵 group move carried neither chest along.
        assertEquals(100, chest0.posX);
        assertEquals(100, chest0.posY);
        assertEquals(200, chest1.posX);
        assertEquals(200, chest1.posY);
    }
}
