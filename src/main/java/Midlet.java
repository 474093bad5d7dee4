// Midlet: the MIDlet, the program's start: shows MainCanvas, enters the title scene and starts the frame loop.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    public static Midlet midlet;
    private boolean started;

    protected void startApp() {
        // startApp runs again after every resume; this guard keeps a second frame thread from
        // starting.
        if (started) {
            return;
        }
        started = true;
        instance = midlet = this;
        MainCanvas canvas = MainCanvas.getInstance();
        Display.getDisplay(this).setCurrent(canvas);
        ShopMenu.loadConfig();
        // The first scene is set before the thread starts, so the loop has a scene from its first
        // frame.
        canvas.setNextScene(QuestLog.getInstance());
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
