import java.util.function.BooleanSupplier;

/** Test helper: runs the game's MIDlet in MicroEmulator's headless mode in this JVM and presses the phone's keys. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per test JVM, with its record stores in a new folder, and waits until its frame loop runs. */
    public static void start() {
        if (Midlet.instance == null) {
            try {
                System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet"});
        }
        waitFor("the frame loop", () -> MainCanvas.frameCount > 2);
    }

    /** From the title: 开始游戏, new game, slot 1; pages through the entry script until the player has control. */
    public static void newGame() {
        start();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("the game scene", () -> MainCanvas.getInstance().getScene() == GameCanvas.getInstance());
        untilPlay();
    }

    /** Presses fire (paging the dialogue) until a script hands control back to the player (GameCanvas state 1). */
    public static void untilPlay() {
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.state != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no play state, GameCanvas.state " + GameCanvas.state);
            }
            press(FIRE);
        }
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
