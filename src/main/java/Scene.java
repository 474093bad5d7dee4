// Scene: one screen of the game that MainCanvas runs frame by frame (enter, update, render, leave).
import javax.microedition.lcdui.Graphics;

public interface Scene {
    /**
     * QuestLog resets its menu here, so this runs on every entry, not only the first.
     */
    void initOverlay();

    void update();

    void render(Graphics g);

    void release();
}
