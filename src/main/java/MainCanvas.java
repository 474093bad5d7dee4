// MainCanvas: the full-screen canvas; runs the frame loop of the current Scene, keeps the key bits, and draws the screen and wave effects.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loops forever on one thread. Each pass swaps in a pending scene, updates it and renders it into
 * an offscreen 240x320 image, applies any fade, then repaints and sleeps to hold a frame of about
 * 70 ms (1 ms in fast mode). Key events set bits in keyState under the class lock, and scenes read
 * them through isKeyDown or consumeKey. paint only copies the image out points to: the raw screen,
 * or the faded copy while a fade runs.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static MainCanvas instance;
    public static int frameCount;
    public static int keyState;
    public static int waveFrames;
    public static int waveAmplitude;
    public static int wavePhaseStep;
    private static boolean fastMode;
    /**
     * Bits pressed since the last update, so keyReleased can tell whether an update has seen the
     * press yet.
     */
    private static int freshKeys;
    /**
     * Bits released before any update saw them. They are cleared from keyState once the next
     * update has run.
     */
    private static int latchedKeys;
    private static final int EFFECT_FRAMES = 8;

    public Image waveImage;
    public boolean effectActive;
    public PayScreen payScreen = new PayScreen();
    private Scene scene;
    private Scene nextScene;
    private final Image screen = Image.createImage(240, 320);
    private final Graphics screenG = screen.getGraphics();
    private Image shown;
    private Graphics shownG;
    /**
     * Image paint copies: screen normally, shown during a fade.
     */
    private Image out = screen;
    private int[] shade;
    private int effectTimer;

    private MainCanvas() {
        setFullScreenMode(true);
    }

    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    public Scene getScene() {
        return scene;
    }

    public void setNextScene(Scene s) {
        nextScene = s;
    }

    public static void setFastMode(boolean fast) {
        fastMode = fast;
    }

    public void collectGarbage() {
        System.gc();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // The switch happens at the start of a frame, so a setNextScene made inside update or
            // render takes effect on the next pass after the old scene finishes its frame.
            Scene s = nextScene;
            if (s != null) {
                nextScene = null;
                if (scene != null) {
                    scene.release();
                }
                scene = s;
                scene.initOverlay();
                synchronized (MainCanvas.class) {
                    // Keys held from before the switch are cleared, so they do not reach the new
                    // scene.
                    keyState = 0;
                    freshKeys = 0;
                    latchedKeys = 0;
                }
            }
            frameCount++;
            if (scene != null) {
                scene.update();
                synchronized (MainCanvas.class) {
                    // Releases latched during this frame are applied only after update, so a quick
                    // tap is still visible to that update.
                    keyState &= ~latchedKeys;
                    latchedKeys = 0;
                    freshKeys = 0;
                }
                screenG.setClip(0, 0, 240, 320);
                scene.render(screenG);
            }
            drawEffect();
            repaint();
            serviceRepaints();
            // The budget is the frame period minus the time spent. A 50 ms frame sleeps 20 ms, and
            // an overrun sleeps 1 ms because Thread.sleep rejects negative times.
            long wait = (fastMode ? 1 : 70) - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(out, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // any type >= 0: fade in from black over a few frames; -1: stop now
    public void startEffect(int type) {
        effectTimer = type < 0 ? 0 : EFFECT_FRAMES;
        effectActive = effectTimer > 0;
    }

    // the effect is drawn on a copy, so the scene's own picture stays as it rendered it
    private void drawEffect() {
        // Once the timer runs out, the copy and the strip buffer are dropped and paint goes back
        // to the raw screen.
        if (effectTimer <= 0) {
            effectActive = false;
            shown = null;
            shownG = null;
            shade = null;
            out = screen;
            return;
        }
        // The copy and a 240x16 strip buffer are created only when a fade starts.
        if (shown == null) {
            shown = Image.createImage(240, 320);
            shownG = shown.getGraphics();
            shade = new int[240 * 16];
        }
        shownG.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The alpha falls with the frames left. At 8 it is 255 (black over everything), at 4 it is
        // 127 and at 1 it is 31.
        int argb = (effectTimer * 255 / EFFECT_FRAMES) << 24;
        for (int i = 0; i < shade.length; i++) {
            shade[i] = argb;
        }
        for (int y = 0; y < 320; y += 16) {
            // With processAlpha true the black strip blends over the copy. Twenty 16-row strips
            // cover the 320 rows.
            shownG.drawRGB(shade, 0, 240, 0, y, 240, 16, true);
        }
        out = shown;
        effectTimer--;
    }

    // img drawn in strips `strip` px thick, each shifted by amplitude * sin(phase + phaseStep * offset) px (rows shifted sideways if horizontal)
    public void drawWaveImage(Graphics g, Image img, boolean horizontal, int strip, int x, int y, int w, int h, int amplitude, int phaseStep, int anchor) {
        // The anchor is resolved by hand because each strip is drawn top-left. HCENTER moves x
        // back half the width and RIGHT the whole width, and likewise for y.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // clipRect only narrows the current clip, so the caller's clip is saved and restored
        // before every strip and at the end.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int n = horizontal ? h : w;
        for (int i = 0; i < n; i += strip) {
            // The phase moves 10 per frame, so the strips wave over time. i * phaseStep offsets
            // each strip's phase.
            int shift = amplitude * MathUtil.sin(frameCount * 10 + i * phaseStep) >> 10;
            g.setClip(cx, cy, cw, ch);
            if (horizontal) {
                g.clipRect(x, y + i, w, strip);
                g.drawImage(img, x + shift, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.clipRect(x + i, y, strip, h);
                g.drawImage(img, x, y + shift, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Reports whether any bit of mask was down and clears them all, so one press is acted on once.
     * The lock keeps a key event from slipping between the test and the clear.
     */
    public static synchronized boolean consumeKey(int mask) {
        boolean down = (keyState & mask) != 0;
        keyState &= ~mask;
        return down;
    }

    /**
     * Only tests the bits. They stay set for later readers.
     */
    public static boolean isKeyDown(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * A new press cancels any latched release of the same key.
     */
    protected void keyPressed(int keyCode) {
        int b = keyBit(keyCode);
        synchronized (MainCanvas.class) {
            keyState |= b;
            freshKeys |= b;
            latchedKeys &= ~b;
        }
    }

    // a key released before any update saw it stays set until the next update has run
    protected void keyReleased(int keyCode) {
        int b = keyBit(keyCode);
        synchronized (MainCanvas.class) {
            if ((freshKeys & b) != 0) {
                latchedKeys |= b;
            } else {
                keyState &= ~b;
            }
        }
    }

    /**
     * Each mapped key code gives one bit, with direction and fire sharing bits with 2, 8, 4, 6 and
     * 5. Unmatched codes fall back to getGameAction, and anything else gives 0, which sets no bit.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                return 8;
            case -2:
            case KEY_NUM8:
                return 4;
            case -3:
            case KEY_NUM4:
                return 2;
            case -4:
            case KEY_NUM6:
                return 1;
            case -5:
            case KEY_NUM5:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM9:
                return 256;
            case KEY_NUM0:
                return 512;
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key. That
        // case is caught and treated as no key.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 8;
                case DOWN:
                    return 4;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 1;
                case FIRE:
                    return 16;
            }
        } catch (IllegalArgumentException ex) {
        }
        return 0;
    }
}
