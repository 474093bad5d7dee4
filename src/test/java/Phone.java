import java.util.function.BooleanSupplier;

/** Test helper: runs the game's MIDlet in MicroEmulator's headless mode in this JVM and presses the phone's keys. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per test JVM, with its record stores in a new folder, and waits until its frame loop runs. */
    public static void start() {
        // Only the first call in a JVM starts the emulator; later calls reuse the running MIDlet
        // and its game state.
        if (Midlet.instance == null) {
            try {
                // Set before the emulator starts, so record stores from earlier runs are not
                // found.
                System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // The system class loader lets the test and the MIDlet share one copy of the game
            // classes and their static fields; the screen is 240 x 320.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet"});
        }
        // Past two frames, the loop has drawn at least once.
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
        // Two frames down and two up, so a game that reads keys once per frame sees both the press
        // and the release.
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

    /** Presses a key (chosen anew before each press) again and again, at most 60 s, until the condition holds. */
    public static void pressUntil(java.util.function.IntSupplier keyCode, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the key presses did not reach their goal");
            }
            press(keyCode.getAsInt());
        }
    }

    /** Holds a key (e.g. a direction) until the condition holds, then lets it go. */
    public static void holdUntil(int keyCode, BooleanSupplier condition) {
        MainCanvas.getInstance().keyPressed(keyCode);
        try {
            // Released in finally, so a timeout does not leave the key held for the next test.
            waitFor("the key's result", condition);
        } finally {
            MainCanvas.getInstance().keyReleased(keyCode);
            frames(1);
        }
    }

    /** The text of the game's message popup (TextTyper): speaker name, then its text lines, joined by '|'. */
    public static String popupText() {
        StringBuilder b = new StringBuilder();
        // Fields in this order, each followed by '|', a char[] as its text and null as nothing:
        // "村长|等等！..." for a speaker and a line.
        for (String f : new String[] {"message", "text", "line2", "line3"}) {
            try {
                java.lang.reflect.Field field = TextTyper.class.getDeclaredField(f);
                field.setAccessible(true);
                Object v = field.get(TextTyper.getInstance());
                b.append(v instanceof char[] ? new String((char[]) v) : v == null ? "" : v).append('|');
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return b.toString();
    }

    /** The colour (0xRRGGBB) of one pixel of the picture the scene last drew. */
    private static int rawPixel(int x, int y) {
        try {
            java.lang.reflect.Field field = MainCanvas.class.getDeclaredField("screen");
            field.setAccessible(true);
            int[] rgb = new int[1];
            ((javax.microedition.lcdui.Image) field.get(MainCanvas.getInstance())).getRGB(rgb, 0, 1, x, y, 1, 1);
            // Drops the alpha byte.
            return rgb[0] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's pixel, read while the frame loop sleeps between two frames, never from a picture it is still drawing. */
    public static int pixel(int x, int y) {
        // The frame loop's thread is the one with MainCanvas.run on its stack; get() throws if no
        // thread has it.
        Thread loop = Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run"))).findFirst().get();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int frame = MainCanvas.frameCount;
            StackTraceElement[] s = loop.getStackTrace();
            int i = 0;
            // Skips the Thread frames at the top (the sleep); MainCanvas.run right below them
            // means the loop is between frames, not drawing.
            while (i < s.length && s[i].getClassName().equals("java.lang.Thread")) {
                i++;
            }
            if (i > 0 && i < s.length && s[i].getClassName().equals("MainCanvas") && s[i].getMethodName().equals("run")) {
                int rgb = rawPixel(x, y); // the loop sleeps in Thread.sleep; it draws only after its next frameCount++
                // An unchanged frameCount means no new frame began during the read; otherwise it
                // tries again.
                if (MainCanvas.frameCount == frame) {
                    return rgb;
                }
            }
            Thread.yield();
        }
        throw new AssertionError("the frame loop never slept");
    }

    /** Starts the MIDlet (instead of start()) with its record stores kept as files under home, as the README's start
     *  command keeps them, so that another JVM started on the same folder finds what this one saved. */
    public static void startWithFiles(String home) {
        // Set before the emulator starts; --rms file keeps the record stores as files.
        System.setProperty("user.home", home);
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "Midlet"});
        // start() now finds Midlet.instance set and only waits for the frame loop.
        start();
    }

    /** The value of a private field of a game object (a Class for a static field): what a screen shows but no public member holds. */
    public static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field, with null as the receiver.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of a game object. */
    public static void set(Object owner, String name, Object value) {
        try {
            // Uses owner.getClass(), so unlike field() this sets only instance fields.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True while the SMS pay stand-in (PayScreen) is on the display instead of the game. */
    public static boolean onPayScreen() {
        return javax.microedition.lcdui.Display.getDisplay(Midlet.midlet).getCurrent() instanceof PayScreen;
    }

    /** Presses a key on the pay stand-in once it shows and waits for the game; it answers unpaid unless the test set PayScreen.paid. */
    public static void answerPayScreen() {
        waitFor("the pay screen", Phone::onPayScreen);
        // The pay screen, not MainCanvas, is the current display, so the key goes through the
        // emulator's display access.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        waitFor("the game", () -> !onPayScreen());
        // Frames for the game to draw again after it comes back.
        frames(3);
    }

    /** Presses the keys one after another. */
    public static void keys(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** How many hints of a kind the bottom hint queue holds (its last 40; GameCanvas.enqueueHint: 0 rage short,
     *  1 cooling down, 2 potion drunk, 3 level up, 4 item, 5 gold, 6 no potion left). */
    public static int hints(int kind) {
        short[][] queue = (short[][]) field(GameCanvas.getInstance(), "hintQueue");
        // Null entries are empty places in the queue.
        return (int) java.util.Arrays.stream(queue).filter(h -> h != null && h[0] == kind).count();
    }

    public static void frames(int n) {
        // The target is fixed before waiting: n frames from now.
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
                // Polls every 5 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
