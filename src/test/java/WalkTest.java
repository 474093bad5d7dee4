import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void keysMoveTheHeroWallsAndChestsStopItItSlidesRoundACornerAndTheCameraFollows() {
        Phone.newGame();
        Hero hero = GameState.player;
        Phone.hold('4', 40); // key 4 = left, into the border wall (tile column 0)
        // Wall column 0 ends at x 16; the hero's 6 px half width stops it at 22.
        assertEquals(16 + 6, hero.posX);
        assertEquals(400, hero.posY);
        // At the map's left edge the camera stays at 0.
        assertEquals(0, GameCanvas.cameraX);
        Phone.holdUntil(Phone.RIGHT, () -> hero.posX >= 62);
        Phone.holdUntil(Phone.UP, () -> hero.posX > 62); // into chest 0 at (60,260): it stops the hero, who slides aside
        assertEquals(270, hero.posY); // at the chest's bottom edge
        Phone.holdUntil(Phone.UP, () -> hero.posY < 240); // round its corner and on
        assertTrue(hero.posX >= 76); // clear of the chest's right edge (70) with the hero's 6 px half width
        assertTrue(GameCanvas.cameraY < 160);
    }
}
