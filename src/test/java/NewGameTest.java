/*
 * Starts a game from the title by hand and checks the state that stage 0's loading sets up. It
 * covers the map width, the first object, the hero's place as the last sprite at (160,400), the
 * entry script's popup and flag 5, and the camera once play begins. The HUD bars are confirmed
 * last by the colours of their pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsStageZeroRunsItsEntryScriptAndHandsOverToThePlayerWithTheHud() {
        Phone.start();
        Phone.press(Phone.FIRE); // 开始游戏
        Phone.press(Phone.FIRE); // new game
        Phone.press(Phone.FIRE); // slot 1
        Phone.waitFor("the stage's entry script", () -> GameCanvas.state == 6 && GameCanvas.showPopup);
        assertEquals(0, GameData.stageId);
        assertEquals(320, MapManager.getInstance().width);
        assertEquals(5, GameCanvas.sprites[0].type); // the objects, first 村长
        // The hero is appended after the stage's objects, so it takes the last sprite slot.
        assertSame(GameState.player, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
        assertEquals(160, GameState.player.posX);
        assertEquals(400, GameState.player.posY);
        assertEquals(GameState.player.getStatBonus((byte) 5), GameState.player.hp);
        assertTrue(Phone.popupText().contains("黄巾贼四处作乱"));
        assertEquals(1, GameData.flags[5]);
        Phone.untilPlay();
        // Reading pixel colours, the HP bar at row 10 must show a strong red channel (bits 16–23)
        // and the rage bar at row 22 a strong blue channel (low byte), each above 0xC0.
        assertEquals(32, GameCanvas.cameraX);
        assertEquals(160, GameCanvas.cameraY);
        // the HUD: the red HP bar and the blue rage bar at the top left
        Phone.waitFor("the HP and rage bars", () -> Phone.pixel(40, 10) >> 16 > 0xC0 && (Phone.pixel(40, 22) & 0xFF) > 0xC0);
    }
}
