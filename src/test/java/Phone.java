import java.util.function.BooleanSupplier;

/** Test helper: runs the game's MIDlet in MicroEmulator's headless mode in this JVM and presses the phone's keys. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per test JVM and waits until its frame loop runs. */
    public static void start() {
        if (Midlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet"});
        }
        waitFor("the frame loop", () -> MainCanvas.frameCount > 2);
    }

    /** One press and release of a phone key (a MIDP key code: digits '0'..'9' or the constants above). */
    public static void press(int keyCode) {
        MainCanvas.getInstance().keyPressed(keyCode);
        frames(2);
        MainCanvas.getInstance().keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for n frames. */
    public static void hold(int keyCode, int n) {
        MainCanvas.getInstance().keyPressed(keyCode);
        frames(n);
        MainCanvas.getInstance().keyReleased(keyCode);
        frames(1);
    }

    public static void frames(int n) {
        int end = MainCanvas.frameCount + n;
        waitFor(n + " frames", () -> MainCanvas.frameCount >= end);
    }

    /** Waits (at most 60 s) for a condition the game reaches by itself. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
