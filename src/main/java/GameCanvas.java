/*
 * Runs one stage of play as a singleton scene: the static byte state picks what update() advances
 * each tick and what render() draws each frame. Entering state 0 restarts a staged load that does
 * one chunk of setup on every tenth update and then switches to state 6, where the script runner
 * drives the scene. State 1 ticks every sprite, follows the player with the camera and draws the
 * HUD, while the other states route input and drawing to shop, prompt, popup and reload paths. The
 * static sprites array, its depth-sorted drawOrder/visibleOrder index lists and the towers list of
 * creature sprites are kept in step by addSprite, removeSprite and sortSprites, and drawWorld
 * merges them with the effect pool by depth. initOverlay must run before any state 1 frame that
 * shades a cooling action bar slot, since that reads the buffer it allocates.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas implements Scene {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static GameCanvas instance;
    /**
     * Top-left corner of the 240x320 view in map coordinates; setCamera clamps it to the map, and
     * world drawing subtracts it from map positions.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * When set, state 1 draws item icon 0 at overlayX/overlayY over the HUD; loading step 0 clears
     * it.
     */
    public static boolean showOverlay = false;
    public static int overlayX;
    public static int overlayY;
    /**
     * Reset to 0 when loading finishes at step 100.
     */
    public static int loadingFrame = 0;

    /**
     * GameData singleton captured at construction; the loader clears it at step 0, loads resources
     * at step 20 and prepares the stage at step 30.
     */
    private GameData session;
    /**
     * Loading progress counter, advanced once per update while state is 0; only multiples of ten
     * up to 100 do work, so loading takes about 101 updates. setState(0) and step 100 reset it.
     */
    private byte step;

    /**
     * Selects the branch taken in render() and update(); in this class it is only written by
     * setState, which also clears MainCanvas.keyState.
     */
    public static byte state = 0;

    /**
     * Each flag below is checked by render() or update(): for example showMenu and showBanner make
     * states 1 and 6 draw only the GameScreen layer, and showEffects both paints ShopMenu last
     * and, in state 3, sends input to it first.
     */
    public static boolean showDialog = false;
    public static boolean showMenu = false;
    public static boolean showPopup = false;
    /**
     * paused and panelOpen are read together in render(): paused alone draws the shop, panelOpen
     * alone draws the hint panel, and with both set neither is drawn.
     */
    public static boolean paused = false;
    public static boolean panelOpen = false;
    public static boolean showEffects = false;
    public static boolean loading = false;
    public static boolean showBanner = false;
    public static boolean autoPlay = false;

    public static int lastTick = 0;
    /**
     * Frames left for the particle effect; -1 keeps it running with no countdown because render()
     * only decrements positive values, and reaching 0 drops the particle array.
     */
    public int effectTimer = 0;
    /**
     * A value of 0 or more makes drawWorld fill the screen with this colour instead of drawing the
     * map; loading step 20 resets it to -1.
     */
    public int backdropColor = -1;
    /**
     * Passed as the colour of a full-screen fill when showFrame is set, drawn after the HUD and
     * dialog.
     */
    public int frameIndex = 0;
    public static boolean showFrame = false;

    /**
     * All stage sprites; only the first spriteCount entries are live, and addSprite grows the
     * array five slots at a time.
     */
    public static Sprite[] sprites;
    public static int spriteCount;
    /**
     * Indices into sprites ordered by the depth key posY + (layer << 10); visibleOrder holds the
     * same order filtered by isVisible(), with visibleCount live entries. Both must stay as long
     * as sprites.
     */
    public short[] drawOrder;
    public short[] visibleOrder;
    public static int visibleCount;

    /**
     * Creature sprites in the order they were added; each one's towerIndex equals its slot here,
     * which removeSprite renumbers after a removal.
     */
    public static Creature towers[] = new Creature[300];
    /**
     * Slots of towers whose creatures are visible, rebuilt by sortSprites; activeTowerCount
     * entries are live.
     */
    public static short activeTowers[] = new short[300];
    public static int towerCount;
    public static int activeTowerCount;

    /**
     * Three groups of x,y pairs holding 1, 9 and 9 points.
     */
    public static int[][][] spawnPoints = {
            {{325, 267}},
            {{380, 264}, {350, 247}, {350, 290}, {317, 235}, {317, 314}, {281, 220}, {281, 254}, {281, 294}, {281, 331}},
            {{372, 272}, {360, 251}, {360, 294}, {334, 236}, {334, 308}, {301, 236}, {300, 309}, {274, 255}, {274, 290}}
    };

    /**
     * Loaded once from "/u/mon" at loading step 80 and kept across later loads; drawn and ticked
     * at a fixed screen position on every state 1 frame that is not paused.
     */
    private AnimatedSprite monsterSprite;
    /**
     * Current camera offset applied by the shake; render() subtracts the previous offset before
     * adding the next one, so the shake moves the camera around its resting position.
     */
    private int shakeX;
    private int shakeY;
    public int shakeFrames = 0;

    /**
     * 21x21 pixels (441) drawn with alpha over action bar slots to shade their cooldown; allocated
     * by initOverlay and dropped by release.
     */
    private int[] overlayBuffer;

    /**
     * Nine tip texts; setState(0) picks tipIndex at random among them.
     */
    public static final char[][] tips =
            {"升级技能点数对提高自身实力有很大帮助。".toCharArray(),
            "等级不是万能的，但是没有等级是万万不能的.".toCharArray(),
            "关闭游戏声音可以大幅度提高游戏速度。".toCharArray(),
            "硬抗BOSS不是明智的选择，多跑跑更安全。".toCharArray(),
            "大宝箱中都是好装备。".toCharArray(),
            "击败校尉能得到大量的经验值。".toCharArray(),
            "时刻保证物品栏中有大量合适自己的补给品.".toCharArray(),
            "怒气回复很重要，谁用谁知道！".toCharArray(),
            "龙哥很威猛，游戏中的动作切勿模仿".toCharArray()};

    public static byte tipIndex;

    /**
     * Set through requestRedraw; the next render in states 1, 2, 3, 4, 6 or 7 draws the world once
     * before that state's own layer and then clears it.
     */
    private static boolean needsRedraw = false;

    /**
     * Half of the 240x320 view; setCamera keeps the followed point within 8 pixels of this offset
     * from the camera corner. Loading step 0 restores both values.
     */
    public static int halfViewWidth = 120;
    public static int halfViewHeight = 160;
    /**
     * One row per particle; column 0 is the remaining life and a value of 0 makes render() respawn
     * that row on the next frame, while the other columns depend on effectType.
     */
    private short[][] particles;
    private byte effectType;
    /**
     * Horizontal drift factor for effect type 0; effect type 1 overwrites it as a scratch value
     * for its inner disc diameter.
     */
    private int windSpeed;
    private boolean floatersActive = false;
    /**
     * Rows of [frames left, icon, value, x, y, dx, dy, type] in map coordinates; only type 0 rows
     * are drawn, but every live row moves. addFloater grows the table by five rows when full.
     */
    private int floaters[][] = new int[10][8];
    /**
     * Set by setProgress and cleared after every state 1 update, so it only affects a combo that
     * expires in the same tick.
     */
    private boolean bonusActive = false;
    /**
     * One-shot flag: the progress bar is drawn on one frame and cleared, so setProgress has to be
     * called each frame to keep it on screen.
     */
    private boolean showProgress = false;
    private int progress;
    private int progressMax;
    /**
     * addCombo bumps comboCount and restarts comboTimer at 38; the state 1 update counts the timer
     * down and, once it is 0, turns the count into mana and resets it on that tick.
     */
    private int comboCount = 0;
    private int comboTimer = 0;
    /**
     * Y of the top HUD panel, sliding 6 pixels per frame between -48 (hidden) and 0.
     */
    private short panelY = 0;
    /**
     * Frames for which the top panel uses frame 5 instead of frame 4; render() counts it down.
     */
    public static byte hurtFlashFrames = 2;
    /**
     * Y of the bottom action bar, sliding between 317 and 365.
     */
    private short bottomPanelY = 320;
    /**
     * Set when a purchase is refused for lack of gold; when the following popup is dismissed with
     * gold still short, the shop menu opens instead of returning to play.
     */
    private boolean insufficientGold = false;
    /**
     * askPurchase sets these three; state 3 input reads them until the choice is made or
     * cancelled.
     */
    private boolean awaitingChoice = false;
    private Chest pendingItem;
    private int itemCost;
    /**
     * Number of wrapped rows in textLines, at most five, filled by setTextLines and drawn by
     * drawTextBox.
     */
    private byte lineCount = 0;
    private boolean showTextBox = false;
    private byte selectedOption;
    private char textLines[][] = new char[5][];
    private String[] optionLabels = new String[2];
    /**
     * Ring buffer over hintQueue: equal head and tail mean empty, and enqueueHint refuses entries
     * once 39 are waiting, so head never meets tail from behind.
     */
    private byte queueHead = 0;
    private byte queueTail = 0;
    private int queueLength = 0;
    /**
     * Frames-worth of budget for the hint at the head; render() spends it faster when more hints
     * wait and pops the head when it drops below 0.
     */
    private byte queueTimer = 25;
    private short[][] hintQueue = new short[40][];
    /**
     * Sequences passed to TextRenderer.drawRubyText, chosen by a hint entry's first element; row 8
     * is empty.
     */
    private static final short[][] iconTable =
            {{17, 18, 152, 153, 165},
            {4, 5, 154, 155, 156, 165},
            {157, 158, 159, 160},
            {66, 14},
            {161, 77},
            {161, 77, 162, 163},
            {164, 89, 152, 153, 165},
            {166, 167, 168, 152, 5, 96, 38, 4, 5},
            new short[0]};

    /**
     * Slot in towers that findTarget starts from; -1 makes it return -1.
     */
    public static int targetIndex = -1;
    /**
     * Slots in towers, read by pickRandomCandidate and trimmed by pruneCandidates.
     */
    public static int[] candidates;
    public static int candidateCount = 8;
    /**
     * Rows of [target, attacker type, attacker id, weapon]; a row whose attacker type is 0 counts
     * as free for updateSlots.
     */
    public static short[][] reservedSlots = new short[5][4];

    private GameCanvas() {
        this.session = GameData.getInstance();
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * After this, initOverlay has to run again before a state 1 frame shades an action bar slot,
     * because that reads overlayBuffer.
     */
    public final void release() {
        this.overlayBuffer = null;
        GameData.getInstance().clearData();
        MapManager.getInstance().unload();
    }

    /**
     * Fills all 21x21 pixels with one translucent value, matching the scan length of 21 used when
     * drawing, then starts loading through setState(0).
     */
    public final void initOverlay() {
        this.overlayBuffer = new int[441];
        for (int i = 0; i < this.overlayBuffer.length; i++) {
            this.overlayBuffer[i] = -1728053248;
        }
        setState(0);
    }

    /**
     * Draws the background and then every visible sprite and active effect in depth order. The
     * background is the first of: a solid backdropColor fill, one frame of the MainCanvas wave
     * image (spending one of waveFrames), or a black fill with the map at the camera position.
     */
    private void drawWorld(Graphics g)
    {
        if (backdropColor >= 0) {
            TextRenderer.fillRectColor(g, backdropColor, 0, 0, 240, 320);
        } else if (MainCanvas.waveFrames > 0) {
            MainCanvas.getInstance().drawWaveImage(g, MainCanvas.getInstance().waveImage, true, 2, 0, 0, MainCanvas.getInstance().waveImage.getWidth(), MainCanvas.getInstance().waveImage.getHeight(), MainCanvas.waveAmplitude, MainCanvas.wavePhaseStep, 20);
            MainCanvas.waveFrames--;
        } else {
            TextRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
            MapManager.getInstance().setViewport(cameraX, cameraY);
            MapManager.getInstance().drawMap(g, 0, 0);
        }
        // Number of live effects; effects.activeSlots is assumed sorted by posY + depth in the
        // same way visibleOrder is sorted by sprite depth, which the merge relies on.
        int j = EffectPool.getInstance().activeCount;
        int k = 0;
        int l = 0;
        EffectPool effects = EffectPool.getInstance();
        // merge sprites and effects by depth so that nearer objects are drawn last
        do {
            if (k >= visibleCount || l >= j)
                break;
            // A sprite is drawn first only if its key is strictly smaller, so ties go to the
            // effect. Example: sprite posY 100 on layer 1 has key 1124; an effect with posY 200
            // and depth 0 has key 200, so the effect is drawn first.
            if (sprites[ visibleOrder[k] ].posY + (sprites[ visibleOrder[k] ].layer << 10) < effects.pool[ effects.activeSlots[l] ].posY + effects.pool[ effects.activeSlots[l] ].depth)
                sprites[ visibleOrder[k++] ].draw(g);
            else
                effects.pool[ effects.activeSlots[l++] ].draw(g);
        } while (true);
        // One list ran out; the rest of the other is already in order and is drawn as is.
        while (k < visibleCount)
            sprites[ visibleOrder[k++] ].draw(g);
        while (l < j)
            effects.pool[ effects.activeSlots[l++] ].draw(g);

    }

    public static void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * The state's own layer is drawn first; the text popup and the shop menu are then painted over
     * it in every state when their flags are set.
     */
    public final void render(Graphics g) {
        switch (state) {
            case 0:
                GameScreen.getInstance();
                GameScreen.drawLoadingScreen(g, step);
                break;
            case 1:
            case 6:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                // These break out of the state switch, so the HUD, dialog caption and hint queue
                // are skipped while the menu or banner is shown.
                if (showMenu) {
                    GameScreen.getInstance().render(g);
                    break;
                }
                if (showBanner) {
                    GameScreen.getInstance().drawMap(g);
                    break;
                }
                // On odd frames a new offset is drawn (x in -1..1, y in 3..4); on even frames it
                // is mirrored. Example: +1,+3 on one frame, then -1,-3 on the next, so the camera
                // swings 2 and 6 pixels around where it was.
                if (shakeFrames > 0) {
                    cameraX -= shakeX;
                    cameraY -= shakeY;
                    if ((MainCanvas.frameCount & 1) == 1) {
                        shakeX = MathUtil.randomRange(-1, 1);
                        shakeY = MathUtil.randomRange(3, 4);
                    } else {
                        shakeX = -shakeX;
                        shakeY = -shakeY;
                    }
                    cameraX += shakeX;
                    cameraY += shakeY;
                    shakeFrames--;
                }
                // A running story takes the whole frame, so the world, effects and HUD are not
                // drawn.
                if (GameScreen.loading) {
                    GameScreen.getInstance().drawStory(g);
                    break;
                }
                if (!paused) {
                    TextRenderer.fillRectColor(g, 0, 0, 240, 320, 0);
                    drawWorld(g);
                    Graphics g1 = g;
                    GameCanvas canvas = this;
                    // floatersActive is recomputed here and stays true only while some floater
                    // still has frames, so the scan stops once all have expired. Each floater is
                    // drawn at its current spot and then moved by its velocity.
                    if (canvas.floatersActive) {
                        canvas.floatersActive = false;
                        for (int i = 0; i < canvas.floaters.length; i++) {
                            if (canvas.floaters[i][0] > 0) {
                                if (canvas.floaters[i][7] == 0) {
                                    TextRenderer.drawIcon(g1, canvas.floaters[i][1], canvas.floaters[i][2], canvas.floaters[i][3] - cameraX, canvas.floaters[i][4] - cameraY);
                                }

                                canvas.floaters[i][3] += canvas.floaters[i][5];
                                canvas.floaters[i][4] += canvas.floaters[i][6];
                                canvas.floaters[i][0]--;
                                canvas.floatersActive = true;
                            }
                        }

                    }
                    // effectTimer -1 runs the effect with no end; a positive value is a frame
                    // countdown.
                    if (effectTimer > 0 || effectTimer == -1) {
                        Graphics g2 = g;
                        GameCanvas canvas1 = this;
                        switch (effectType) {
                            // Type 0 draws white streaks that fall at an angle and end as a
                            // shrinking ellipse. Columns are [life, x, y, speed].
                            case 0:
                                g2.setColor(0xffffff);
                                for (byte i = 0; i < canvas1.particles.length; i++) {
                                    // Respawn: x is drawn from 0..560; values below 240 start at
                                    // the top edge, larger ones start at y equal to the life value
                                    // with x shifted left by it. Speed is 4..20. The row is not
                                    // drawn on this frame.
                                    if (canvas1.particles[i][0] == 0) {
                                        canvas1.particles[i][0] = (short) MathUtil.randomRange(13, 17);
                                        canvas1.particles[i][1] = (short) MathUtil.randomRange(0, 480 + 80);
                                        canvas1.particles[i][2] = (short) (canvas1.particles[i][1] - 240);
                                        canvas1.particles[i][2] = canvas1.particles[i][2] < 0 ?
                                                (short) 0 : canvas1.particles[i][0];
                                        canvas1.particles[i][1] -= canvas1.particles[i][2];
                                        canvas1.particles[i][3] = (short) MathUtil.randomRange(4, 20);
                                        continue;
                                    }
                                    // Rows that left the bottom or left side get life 0 and
                                    // respawn next frame.
                                    if (canvas1.particles[i][2] > 320 || canvas1.particles[i][1] < 0) {
                                        canvas1.particles[i][0] = 0;
                                        continue;
                                    }
                                    // For the last four frames of life, an ellipse of width (speed
                                    // >> life) * 2 and height speed >> life is drawn around the
                                    // point; example speed 16: life 4 gives 2x1, life 2 gives 8x4.
                                    if (canvas1.particles[i][0] < 5)
                                        g2.drawArc(canvas1.particles[i][1] - (canvas1.particles[i][3] >> canvas1.particles[i][0]), canvas1.particles[i][2] - (canvas1.particles[i][3] >> canvas1.particles[i][0] >> 1), canvas1.particles[i][3] >> canvas1.particles[i][0] << 1, canvas1.particles[i][3] >> canvas1.particles[i][0], 0, 360);
                                    else {
                                        // Example with speed 8 and windSpeed 6: the streak reaches
                                        // 3 right and 8 up from the point, and the point then
                                        // moves 6 left and 16 down.
                                        g2.drawLine(canvas1.particles[i][1], canvas1.particles[i][2], canvas1.particles[i][1] + (canvas1.particles[i][3] * canvas1.windSpeed >> 4), canvas1.particles[i][2] - canvas1.particles[i][3]);
                                        canvas1.particles[i][1] -= (canvas1.particles[i][3] * canvas1.windSpeed) >> 3;
                                        canvas1.particles[i][2] += canvas1.particles[i][3] << 1;
                                    }
                                    canvas1.particles[i][0]--;
                                }

                                break;
                            // Type 1 draws discs falling straight down with sideways jitter.
                            // Columns are [life, size, x, y, jitter counter].
                            case 1:
                                for (byte i = 0; i < canvas1.particles.length; i++) {
                                    // Respawn with 45 frames of life, size 4..8, x from -30 to 270
                                    // and y from -80 to 0, above the screen; the counter starts at
                                    // size, so the first move jitters at once.
                                    if (canvas1.particles[i][0] == 0) {
                                        canvas1.particles[i][0] = 45;
                                        canvas1.particles[i][1] = (short) MathUtil.randomRange(4, 8);
                                        canvas1.particles[i][2] = (short) MathUtil.randomRange(-30, 240 + 30);
                                        canvas1.particles[i][3] = (short) MathUtil.randomRange(-80, 0);
                                        canvas1.particles[i][4] = canvas1.particles[i][1];
                                    } else {
                                        // Larger discs fall faster, by their size per frame. After
                                        // a jitter the counter resets to 0 and counts 0, 1, 2, so
                                        // x jitters by up to twice the size on every fourth frame.
                                        canvas1.particles[i][3] += canvas1.particles[i][1];
                                        if (canvas1.particles[i][4] > 2) {
                                            canvas1.particles[i][2] += MathUtil.randomRange(-canvas1.particles[i][1] << 1, canvas1.particles[i][1] << 1);
                                            canvas1.particles[i][4] = 0;
                                        } else {
                                            canvas1.particles[i][4]++;
                                        }
                                        g2.setColor(0x5555ff);
                                        g2.fillArc(canvas1.particles[i][2] - (canvas1.particles[i][1] >> 1), canvas1.particles[i][3] - (canvas1.particles[i][1] >> 1), canvas1.particles[i][1], canvas1.particles[i][1], 0, 360);
                                        g2.setColor(0xffffff);
                                        // Inner disc diameter is size - 2 - size/8; for size 8
                                        // that is 5, drawn white over the blue disc of 8.
                                        canvas1.windSpeed = (byte) (canvas1.particles[i][1] - 2 - (canvas1.particles[i][1] >> 3));
                                        g2.fillArc(canvas1.particles[i][2] - (canvas1.windSpeed >> 1), canvas1.particles[i][3] - (canvas1.windSpeed >> 1), canvas1.windSpeed, canvas1.windSpeed, 0, 360);
                                        canvas1.particles[i][0]--;
                                        // Discs that leave the bottom or either side are respawned
                                        // next frame even if life remains.
                                        if (canvas1.particles[i][3] > 320 || canvas1.particles[i][2] < 0 || canvas1.particles[i][2] > 240) {
                                            canvas1.particles[i][0] = 0;
                                        }
                                    }
                                }

                                break;
                            // Type 2 draws coloured plus shapes drifting left and down. Columns
                            // are [life, size, x, y, jitter counter].
                            case 2:
                                for (byte i = 0; i < canvas1.particles.length; i++) {
                                    // Respawn: a value from 0..560 is spread along the edges;
                                    // below 240 it is x on the top edge (y 0), otherwise the shape
                                    // starts on the right edge (x 240) at y = value - 240. Life is
                                    // 300..500 frames and size 1..5.
                                    if (canvas1.particles[i][0] == 0) {
                                        canvas1.particles[i][0] = (short) MathUtil.randomRange(300, 500);
                                        canvas1.particles[i][1] = (short) MathUtil.randomRange(1, 5);
                                        canvas1.particles[i][2] = (short) MathUtil.randomRange(0, 480 + 80);
                                        canvas1.particles[i][3] = canvas1.particles[i][2] < 240 ?
                                                (short) 0 : (short) (canvas1.particles[i][2] - 240);
                                        canvas1.particles[i][2] = canvas1.particles[i][2] > 240 ?
                                                (short) 240 : canvas1.particles[i][2];
                                        canvas1.particles[i][4] = canvas1.particles[i][1];
                                        continue;
                                    }
                                    // The counter is never reset, so after at most two frames of
                                    // counting x jitters every frame, by up to 6/8 of the size.
                                    if (canvas1.particles[i][4] > 2) {
                                        canvas1.particles[i][2] += MathUtil.randomRange(-(canvas1.particles[i][1] * 6 >> 3), (canvas1.particles[i][1] * 6) >> 3);
                                    } else {
                                        canvas1.particles[i][4]++;
                                    }
                                    // Example size 4: x drifts 1 left and y 2 down per frame, with
                                    // a jitter of up to 3.
                                    canvas1.particles[i][2] -= canvas1.particles[i][1] * 3 >> 3;
                                    canvas1.particles[i][3] += canvas1.particles[i][1] >> 1;
                                    canvas1.particles[i][0]--;
                                    // Each frame picks one of three colours at random, giving a
                                    // flicker.
                                    switch (MathUtil.randomRange(0, 2)) {
                                        case 0:
                                            g2.setColor(0xc178c5);
                                            break;
                                        case 1:
                                            g2.setColor(0x6b5895);
                                            break;
                                        case 2:
                                            g2.setColor(0x8965b7);
                                            break;
                                    }
                                    // The plus is a tall rectangle and a wide one centred on each
                                    // other; for size 4 they are 2x4 at x+1 and 4x2 at y+1.
                                    g2.fillRect(canvas1.particles[i][2] + (canvas1.particles[i][1] >> 2), canvas1.particles[i][3], canvas1.particles[i][1] >> 1, canvas1.particles[i][1]);
                                    g2.fillRect(canvas1.particles[i][2], canvas1.particles[i][3] + (canvas1.particles[i][1] >> 2), canvas1.particles[i][1], canvas1.particles[i][1] >> 1);
                                    // Shapes past 20 pixels off the left or below 335 are
                                    // respawned next frame; expiring life also respawns them since
                                    // column 0 reaches 0.
                                    if (canvas1.particles[i][2] < -20 || canvas1.particles[i][3] > 335) {
                                        canvas1.particles[i][0] = 0;
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                        // Only positive timers count down; reaching 0 drops the particle array so
                        // the next frame skips this block.
                        if (canvas1.effectTimer > 0 && --canvas1.effectTimer == 0) {
                            canvas1.particles = null;
                        }
                    }
                    // The frame byte from the sequence is masked to 0..255 before use as a frame
                    // index.
                    if (state == 1 && monsterSprite != null) {
                        monsterSprite.drawFrame(g, monsterSprite.sequences[monsterSprite.pose][monsterSprite.frame] & 0xFF, monsterSprite.posX, monsterSprite.posY);
                        monsterSprite.tick();
                    }
                } else if (!panelOpen && paused) {
                    GameScreen.getInstance().drawShop(g);
                } else if (panelOpen && !paused) {
                    GameScreen.getInstance().drawHint(g);
                }
                // Second pass per state for layers drawn over the world: the HUD for state 1 and
                // the script runner's painting for state 6.
                switch (state) {
                    case 1:
                        Graphics g3 = g;
                        GameCanvas canvas2 = this;
                        // Example: progress 50 of progressMax 100 fills 103 of 206 pixels.
                        // progressMax must not be 0.
                        if (canvas2.showProgress) {
                            canvas2.showProgress = false;
                            g3.setColor(0);
                            g3.drawRect(16, 272, 207, 4);
                            g3.setColor(0x444444);
                            g3.fillRect(17, 273, 206, 3);
                            g3.setColor(0xf23a1f);
                            g3.fillRect(17, 273, canvas2.progress * 206 / canvas2.progressMax, 1);
                            g3.setColor(0x9d2719);
                            g3.fillRect(17, 274, canvas2.progress * 206 / canvas2.progressMax, 2);
                        }
                        // Frame 7 marks the first five frames after a hit (timer above 33 out of
                        // 38), frame 6 the rest.
                        if (comboCount > 0) {
                            GameData.uiSprites.drawFrame(g, comboTimer > 33 ? 7 : 6, 212, 80);
                            TextRenderer.drawNumber(g, comboCount, 182, 64, 6, 24);
                        }
                        Graphics g5 = g;
                        GameCanvas canvas4 = this;
                        // When the player is in the top-left 110x80 of the screen, the panel
                        // slides up to -48 in eight frames so it does not cover the player, and
                        // slides back to 0 otherwise.
                        if (GameState.player.posY - cameraY < 80 && GameState.player.posX - cameraX < 110)
                            canvas4.panelY = (short) Math.max(canvas4.panelY - 6, -48);
                        else
                            canvas4.panelY = (short) Math.min(canvas4.panelY + 6, 0);
                        if (hurtFlashFrames > 0) {
                            GameData.uiSprites.drawFrame(g5, 5, 0, canvas4.panelY);
                            hurtFlashFrames--;
                        } else {
                            GameData.uiSprites.drawFrame(g5, 4, 0, canvas4.panelY);
                        }
                        TextRenderer.setClipEnabled(true);
                        // The health bar image is clipped to hp * 72 / max hp pixels, where
                        // getStatBonus(5) gives the maximum that the reload paths also restore;
                        // example hp 50 of 100 shows 36 pixels. The mana bar uses 66 pixels of
                        // width.
                        TextRenderer.setClipRect(33, canvas4.panelY, GameState.player.hp * (33 + 39) / GameState.player.getStatBonus((byte) 5), 32);
                        GameData.uiSprites.drawFrame(g5, 2, 0, canvas4.panelY);
                        TextRenderer.setClipRect(36, canvas4.panelY, GameState.mana * 66 / GameState.maxMana, 32);
                        GameData.uiSprites.drawFrame(g5, 3, 0, canvas4.panelY);
                        TextRenderer.setClipEnabled(false);
                        if (showOverlay)
                            GameScreen.drawItemIcon(g5, 0, overlayX, overlayY);
                        Graphics g6 = g;
                        GameCanvas canvas5 = this;
                        // When the player is within 30 pixels of the bottom of the view, the bar
                        // slides down 6 per frame and snaps to 365 once past 350; otherwise it
                        // slides up and snaps to 317 once below 320. Example: 317, 323, ... 347,
                        // then 365.
                        if (GameState.player.posY - cameraY > 290)
                            canvas5.bottomPanelY = canvas5.bottomPanelY + 6 > 350 ? (short) 365 : (short) (canvas5.bottomPanelY + 6);
                        else
                            canvas5.bottomPanelY = canvas5.bottomPanelY - 6 < 320 ? (short) 317 : (short) (canvas5.bottomPanelY - 6);
                        GameData.uiSprites.drawFrame(g6, 0, 120, canvas5.bottomPanelY + 2);
                        // Divisor that scales each slot's remaining cooldown to the 21-pixel
                        // shade; it starts at 1 and a type 0 slot keeps whatever the previous slot
                        // set.
                        short w = 1;
                        for (int i = 0; i < 4; i++) {
                            switch (GameState.actionBar[i][0]) {
                                // Type 8 takes its full cooldown from skillInfo column 6 and falls
                                // through to be drawn as a plain cell like type 0.
                                case 8:
                                    w = GameData.skillInfo[ GameState.actionBar[i][1] ][6];
                                case 0:
                                    if (i > 1)
                                        GameScreen.getInstance().drawCell(g6, GameState.actionBar[i][0], GameState.actionBar[i][1], 80 + i * 27, canvas5.bottomPanelY - 13);
                                    else
                                        GameScreen.getInstance().drawCell(g6, GameState.actionBar[i][0], GameState.actionBar[i][1], 79 + i * 27, canvas5.bottomPanelY - 13);
                                    break;
                                // Any other type is drawn with its count from GameState and a
                                // cooldown scale of 50.
                                default:
                                    if (i > 1) {
                                        GameScreen.getInstance().drawEntry(g6, GameState.actionBar[i][0], GameState.actionBar[i][1], GameState.getInstance().getCount(GameState.actionBar[i][0], GameState.actionBar[i][1]), 81 + i * 27, canvas5.bottomPanelY - 13);
                                    } else {
                                        GameScreen.getInstance().drawEntry(g6, GameState.actionBar[i][0], GameState.actionBar[i][1], GameState.getInstance().getCount(GameState.actionBar[i][0], GameState.actionBar[i][1]), 79 + i * 27, canvas5.bottomPanelY - 13);
                                    }
                                    w = 50;
                                    break;
                            }
                            // actionBar[i][2] is the remaining cooldown in frames. Example: 25
                            // left with a divisor of 50 shades 10 of 21 pixels; the height is
                            // trimmed to what fits above y 320, so 0 when the bar sits at 365.
                            if (GameState.actionBar[i][2] > 0) {
                                g6.drawRGB(canvas5.overlayBuffer, 0, 21, 62 + i * 30, canvas5.bottomPanelY - 23, GameState.actionBar[i][2] * 21 / w, Math.max(0, Math.min(21, 320 - (canvas5.bottomPanelY - 23))), true);
                                GameState.actionBar[i][2]--;
                            }
                        }

                        // Frame 1 is drawn after the cells so it sits over them and their shading.
                        GameData.uiSprites.drawFrame(g6, 1, 120, canvas5.bottomPanelY + 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    default:
                        break;
                    case 6:
                        ScriptRunner2.getInstance().paint(g);
                        break;
                }
                if (showDialog)
                    TextTyper.getInstance().paintCaption(g);
                if (showFrame)
                    TextRenderer.fillRectColor(g, frameIndex, 0, 0, 240, 320);
                if (showTextBox)
                    drawTextBox(g);
                Graphics g9 = g;
                GameCanvas canvas8 = this;
                // Shows the hint at the head of the queue. Type 4 entries carry [type, item group,
                // item id, count] and draw the item name followed by a glyph and the count; type 5
                // entries carry [type, number].
                if (canvas8.queueHead != canvas8.queueTail) {
                    GameScreen.getInstance().drawPanelFrame(g9, 4, 60, 264, 120, 20);
                    switch (canvas8.hintQueue[canvas8.queueHead][0]) {
                        default:
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            TextRenderer.drawRubyText(g9, iconTable[canvas8.hintQueue[canvas8.queueHead][0]], 0, 120, 274, 2);
                            break;

                        case 4:
                            TextRenderer.drawRubyText(g9, iconTable[4], 0, 70, 274, 1);
                            GameScreen.getInstance();
                            GameScreen.drawItemName(g9, canvas8.hintQueue[canvas8.queueHead][1], canvas8.hintQueue[canvas8.queueHead][2], 106, 274, 1);
                            TextRenderer.drawAligned(g9, 3, 106 + (GameData.itemNames[ canvas8.hintQueue[canvas8.queueHead][1] ][ canvas8.hintQueue[canvas8.queueHead][2] ].length * 12), 274, 1, 6);
                            TextRenderer.drawNumber(g9, canvas8.hintQueue[canvas8.queueHead][3], 113 + GameData.itemNames[ canvas8.hintQueue[canvas8.queueHead][1] ][ canvas8.hintQueue[canvas8.queueHead][2] ].length * 12, 274, 1, 6);
                            break;

                        case 5:
                            TextRenderer.drawRubyText(g9, iconTable[5], 0, 70, 274, 1);
                            TextRenderer.drawNumber(g9, canvas8.hintQueue[canvas8.queueHead][1], 130, 274, 1, 6);
                            break;
                    }
                    // Head and tail differ here, so a tail at or below head means the ring has
                    // wrapped; example head 38, tail 2 gives 2 + 40 - 38 = 4 waiting.
                    if (canvas8.queueTail > canvas8.queueHead) {
                        canvas8.queueLength = canvas8.queueTail - canvas8.queueHead;
                    } else {
                        canvas8.queueLength = (canvas8.queueTail + canvas8.hintQueue.length) - canvas8.queueHead;
                    }
                    // the more hints are waiting, the faster the current one is dropped
                    canvas8.queueTimer -= canvas8.queueLength > 25 ? 25 : canvas8.queueLength;
                    // With one hint waiting it stays 26 frames (25 down to -1); with 25 or more
                    // waiting each stays 2 frames.
                    if (canvas8.queueTimer < 0) {
                        if (++canvas8.queueHead >= canvas8.hintQueue.length) {
                            canvas8.queueHead = 0;
                        }
                        canvas8.queueTimer = 25;
                    }
                }
                break;
            case 2:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                GameScreen.getInstance().render(g);
                break;
            // The text box takes the frame when shown; the hint panel is drawn only when it is
            // not.
            case 3:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                if (showTextBox) {
                    drawTextBox(g);
                    break;
                }
                if (panelOpen) {
                    GameScreen.getInstance().drawHint(g);
                }
                break;
            case 4:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                break;
            case 7:
                if (needsRedraw) {
                    drawWorld(g);
                    needsRedraw = false;
                }
                GameScreen.getInstance().paint(g);
                break;
        }
        if (showPopup) {
            TextTyper.getInstance().paint(g);
        }
        if (showEffects) {
            ShopMenu.getInstance().paint(g);
        }
    }

    /**
     * Advances the current state by one tick; states 0, 1 and 6 drive the stage itself, while 2,
     * 3, 4 and 7 wait on menus, prompts and popups.
     */
    public final void update() {
        switch (state) {
            case 0:
                // loading runs one step per frame; only every tenth step does work
                switch (step) {
                    // Step 0 clears the particle effect, save transfer data, session data and the
                    // player's state, and resets camera range, shake, key and mode flags before
                    // anything is loaded.
                    case 0:
                        MainCanvas.setFastMode(true);
                        startEffect((byte) -1, 0);
                        DataTransfer.reset();
                        GameData.loadDefaults();
                        session.clearData();
                        GameState.player.release();
                        MainCanvas.keyState = 0;
                        shakeFrames = 0;
                        autoPlay = false;
                        GameState.pendingMode = -1;
                        MainCanvas.waveFrames = 0;
                        showOverlay = false;
                        GameState.player.bank = 0;
                        halfViewWidth = 120;
                        halfViewHeight = 160;
                        GameState.player.isBoss = false;
                        break;

                    case 10:
                        MainCanvas.getInstance().collectGarbage();
                        break;

                    case 20:
                        GameData.loadStage(GameData.stageId);
                        session.loadResources();
                        backdropColor = -1;
                        break;

                    case 30:
                        session.prepareStage(GameData.stageId);
                        break;

                    // Sprites exist only after loadObjects, so the order arrays are sized here
                    // from sprites.length and drawOrder starts as the identity order for
                    // sortSprites to refine.
                    case 40:
                        GameData.loadObjects(GameData.stageId);
                        visibleCount = spriteCount;
                        drawOrder = new short[sprites.length];
                        visibleOrder = new short[sprites.length];
                        for (short q = 0; q < spriteCount; q++) {
                            drawOrder[q] = q;
                        }
                        GameData.initStage();
                        GameData.initCharacters();
                        break;

                    // The player and camera are placed before step 70 sets the map viewport from
                    // the camera.
                    case 50:
                        GameState.player.setPosition(GameData.startX, GameData.startY);
                        GameState.player.setDirection((byte) GameData.startFacing);
                        GameState.player.setSequence(GameState.player.getActionSequence(0));
                        setCamera(GameData.startX, GameData.startY);
                        GameState.player.loadStats();
                        break;

                    case 60:
                        ScriptRunner2.getInstance().start();
                        break;

                    case 70:
                        MapManager.getInstance().reset();
                        MapManager.getInstance().setViewport(cameraX, cameraY);
                        break;

                    // A battle is started only if none is running, and the monster sprite is
                    // loaded only the first time.
                    case 80:
                        if (GameState.getInstance().mainProc == null) {
                            GameState.getInstance().startBattle();
                        }
                        EffectPool.getInstance().resetAll();
                        if (monsterSprite == null) {
                            monsterSprite = AnimatedSprite.load("/u/mon");
                            monsterSprite.setPosition(228, 317);
                        }
                        break;

                    case 90:
                        floatersActive = false;
                        for (int i = 0; i < floaters.length; i++) {
                            floaters[i][0] = 0;
                        }
                        comboCount = 0;
                        MainCanvas.getInstance().collectGarbage();
                        GameState.state = 0;
                        break;

                    // Last step: loads the chosen save slot, shows the stage title except for
                    // stage id 82, and switches to state 6. One script update and a sort run now
                    // so the first state 6 frame has a sorted sprite order.
                    case 100:
                        MainCanvas.setFastMode(false);
                        DataTransfer.load(GameData.saveSlot);
                        step = 0;
                        if (GameData.stageId != 82) {
                            TextTyper.getInstance().showCaption(new StringBuffer().append(GameData.stageTitle).append("").toString(), 40);
                        }
                        setState(6);
                        loadingFrame = 0;
                        ScriptRunner2.getInstance().update();
                        sortSprites();

                        // step is reset and the method returns before the step++ below, so a later
                        // setState(0) starts cleanly from 0.
                        step = 0;
                        return;

                    default:
                        break;
                }
                step++;
                return;

            // Each sprite updates its state and then ticks, before the automatic GameState update
            // and the camera follow that use the new positions.
            case 1:
                for (int i = 0; i < spriteCount; i++) {
                    sprites[i].updateState();
                    sprites[i].tick();
                }

                GameState.getInstance().updateAuto();
                setCamera(GameState.player.posX, GameState.player.posY);
                if (ScriptRunner2.runsDuringPlay) {
                    ScriptRunner2.getInstance().update();
                }
                // A combo that expires grants mana: example 5 hits gives 10 / 3 = 3 mana, or 15 if
                // setProgress ran in this tick.
                if (comboTimer > 0)
                    comboTimer--;
                else {
                    GameState.addMana(bonusActive ? comboCount * 3 : (comboCount << 1) / 3);
                    comboCount = 0;
                }
                bonusActive = false;
                // Finished effects are removed before the rest are updated, then the depth order
                // is rebuilt for render().
                EffectPool.getInstance().removeFinished();
                EffectPool.getInstance().updateAll();
                sortSprites();
                return;

            // Script-driven frames: sprites tick but skip updateState, and the camera is not moved
            // to follow the player here.
            case 6:
                ScriptRunner2.getInstance().update();
                GameScreen.getInstance();
                if (showPopup) {
                    TextTyper.getInstance().advance();
                }
                ScriptRunner2.getInstance().handleInput();
                EffectPool.getInstance().updateAll();
                sortSprites();
                for (int i = 0; i < spriteCount; i++) {
                    sprites[i].tick();
                }
                return;

            case 2:
                GameScreen.getInstance().update();
                return;

            // Input order: an open shop menu first, then a purchase prompt, then the hint panel,
            // then a plain popup.
            case 3:
                if (showEffects) {
                    if (!ShopMenu.getInstance().handleInput()) {
                        showEffects = false;
                        ShopMenu.getInstance();
                        // Choice 3 with the player at 0 hp or below restores full hp, reloads save
                        // file s21 or s22 for slots 0 and 1 when that slot's first info value is
                        // nonzero, and restarts loading; choice 3 with hp left and any other
                        // choice resume play.
                        switch (ShopMenu.getSelectedItem()) {
                            case 3:
                                if (GameState.player.hp <= 0) {
                                    needsRedraw = true;
                                    GameState.player.hp = GameState.player.getStatBonus((byte) 5);
                                    if (GameData.slotInfo[ GameData.saveSlot ][0] != 0) {
                                        switch (GameData.saveSlot) {
                                            case 0:
                                                GameData.getInstance().load("s21");
                                                break;

                                            case 1:
                                                GameData.getInstance().load("s22");
                                                break;

                                            default:
                                                break;
                                        }
                                        getInstance().setState(0);
                                        return;
                                    }
                                    getInstance().setState(0);
                                    return;
                                }
                                setState(1);
                                return;

                            default:
                                setState(1);
                                return;
                        }
                    }
                    break;
                }
                // A purchase prompt has two phases: while showPopup is set a message is shown and
                // the dismiss key closes it, otherwise the yes/no box reads the selection.
                if (awaitingChoice) {
                    GameCanvas canvas1 = this;
                    if (showPopup) {
                        if (MainCanvas.consumeKey(12304)) {
                            canvas1.awaitingChoice = false;
                            showPopup = false;
                            canvas1.showTextBox = false;
                            if (GameState.gold < canvas1.itemCost) {
                                // The gold shortfall message leads to the shop menu; state stays 3
                                // so the next updates go to ShopMenu.
                                if (canvas1.insufficientGold) {
                                    ShopMenu.getInstance().openMenu(ShopMenu.initialCodes, 2, (byte) 0);
                                    showEffects = true;
                                    break;
                                }
                                canvas1.setState(1);
                                break;
                            }
                            canvas1.setState(1);
                            break;
                        }
                    } else {
                        // The cancel key drops the prompt and returns to play without a purchase.
                        if (MainCanvas.consumeKey(8192)) {
                            canvas1.setState(1);
                            canvas1.awaitingChoice = false;
                            canvas1.showTextBox = false;
                            break;
                        }
                        switch (canvas1.getSelection()) {
                            // Buying takes the gold, spawns the chest's loot and animation, and
                            // marks the chest id as opened. A shortfall only shows a popup and
                            // sets insufficientGold, leaving the prompt open.
                            case 0:
                                if (GameState.gold < canvas1.itemCost) {
                                    TextTyper.getInstance().start(5, "金钱不足!".toCharArray());
                                    canvas1.insufficientGold = true;
                                    return;
                                }
                                GameState.getInstance();
                                GameState.addGold(-canvas1.itemCost);
                                GameData.spawnLoot(canvas1.pendingItem.variant, canvas1.pendingItem);
                                EffectPool.getInstance().spawnAnimation(canvas1.pendingItem, 7);
                                GameData.opened[ canvas1.pendingItem.id ] = true;
                                canvas1.setState(1);
                                canvas1.awaitingChoice = false;
                                return;

                            // The other option shows the chest's record in a popup and clears
                            // insufficientGold, so dismissing it returns to play.
                            case 1:
                                TextTyper.getInstance().showRecord(canvas1.pendingItem.variant);
                                canvas1.insufficientGold = false;
                                break;

                            default:
                                break;
                        }
                    }
                    return;
                }
                if (panelOpen) {
                    if (MainCanvas.consumeKey(512) || MainCanvas.consumeKey(16)) {
                        panelOpen = false;
                        setState(1);
                        return;
                    }
                    return;
                }
                // advance() may clear showPopup; when it does, play resumes on the same tick.
                if (showPopup) {
                    TextTyper.getInstance().advance();
                    if (!showPopup) {
                        setState(1);
                        return;
                    }
                }
                return;

            // Waits for the popup to be dismissed, then restores full hp, reloads the save file
            // for slots 0 and 1, and restarts loading.
            case 4:
                if (showPopup) {
                    if (MainCanvas.consumeKey(12304)) {
                        showPopup = false;
                        return;
                    }
                    return;
                }
                GameState.player.hp = GameState.player.getStatBonus((byte) 5);
                switch (GameData.saveSlot) {
                    default:
                        break;

                    case 0:
                        GameData.getInstance().load("s21");
                        break;

                    case 1:
                        GameData.getInstance().load("s22");
                        break;
                }
                getInstance().setState(0);
                return;

            case 5:
            default:
                return;

            case 7:
                GameScreen.getInstance().handleInput();
                break;
        }
    }

    /**
     * Dead-zone follow: the camera moves only when the point is more than 8 pixels off centre.
     * Example with halfViewWidth 120: cameraX 0 and x 200 gives 200 > 128, so cameraX becomes 72.
     * The result is clamped to the map, and to 0 when the map is smaller than the view.
     */
    public static void setCamera(int x, int y) {
        if (x - cameraX < halfViewWidth - 8) {
            cameraX = x + 8 - halfViewWidth;
        } else if (x - cameraX > halfViewWidth + 8) {
            cameraX = x - 8 - halfViewWidth;
        }
        if (y - cameraY < halfViewHeight - 8) {
            cameraY = y + 8 - halfViewHeight;
        } else if (y - cameraY > halfViewHeight + 8) {
            cameraY = y - 8 - halfViewHeight;
        }
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > MapManager.getInstance().width - 240 ?
                MapManager.getInstance().width - 240 > 0 ? MapManager.getInstance().width - 240 : 0
                : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > MapManager.getInstance().height - 320 ?
                MapManager.getInstance().height - 320 > 0 ? MapManager.getInstance().height - 320 : 0
                : cameraY;
    }

    /**
     * Every path clears MainCanvas.keyState, so a key pressed before the switch is not read by the
     * new state.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                step = 0;
                tipIndex = (byte) MathUtil.randomRange(0, tips.length - 1);
                break;
            case 1:
                panelOpen = false;
                break;
            case 2:
                GameScreen.getInstance().reset();
                break;
            case 6:
                // Entering state 6 while GameState.state is 1 or 3 sets it back to 0.
                switch (GameState.state) {
                    default:
                        break;

                    case 3:
                    case 1:
                        GameState.getInstance().setState((byte) 0);
                        MainCanvas.keyState = 0;
                        state = (byte) newState;
                        return;
                }
                MainCanvas.keyState = 0;
                state = (byte) newState;
                return;
            default:
                break;
        }
        MainCanvas.keyState = 0;
        state = (byte) newState;
    }

    /**
     * Orders drawOrder by posY + (layer << 10), so layer outranks posY while posY stays under
     * 1024; example layer 1 at posY 5 gives 1029, drawn after layer 0 at posY 900. Then rebuilds
     * the visible sprite and visible creature lists.
     */
    private void sortSprites() {
        // insertion sort of the draw order by depth
        for (short q = 0; q < spriteCount - 1; q++) {
            // Insertion sort over the previous frame's order, which is usually nearly sorted.
            // Example keys 10, 30, 20: at q = 1 the 20 is taken out, 30 shifts right, and 20 goes
            // after 10. Equal keys keep their order because the scan stops at the first key not
            // above the moved one.
            if (sprites[ drawOrder[q] ].posY + (sprites[ drawOrder[q] ].layer << 10) > sprites[ drawOrder[q + 1] ].posY + (sprites[ drawOrder[q + 1] ].layer << 10)) {
                short tmp = drawOrder[q + 1];
                for (int j = q; j >= 0; j--) {
                    if (sprites[ tmp ].posY + (sprites[ tmp ].layer << 10) >= sprites[ drawOrder[j] ].posY + (sprites[ drawOrder[j] ].layer << 10)) {
                        System.arraycopy(drawOrder, j + 1, drawOrder, j + 2, ((q - j)));
                        drawOrder[j + 1] = tmp;
                        break;
                    }
                    // No smaller key was found, so the moved index goes to the front; decrementing
                    // j then ends the loop.
                    if (j == 0) {
                        System.arraycopy(drawOrder, j, drawOrder, j + 1, ((q - j) + 1));
                        drawOrder[j] = tmp;
                        continue;
                    }
                }

            }
        }

        visibleCount = 0;
        for (short q = 0; q < spriteCount; q++) {
            if (sprites[ drawOrder[q] ].isVisible()) {
                visibleOrder[visibleCount] = drawOrder[q];
                visibleCount++;
            }
        }

        activeTowerCount = 0;
        for (short q = 0; q < towerCount; q++) {
            if (towers[q].isVisible()) {
                activeTowers[activeTowerCount] = q;
                activeTowerCount++;
            }
        }

    }

    /**
     * Type -1 stops any effect. Types 0 and 1 start with every life at 0, so the first frame only
     * spawns particles. A duration of -1 runs without end, and 0 never shows because render()
     * checks for a positive or -1 timer.
     */
    public final void startEffect(byte type, int duration) {
        if (type == -1) {
            effectTimer = 0;
            particles = null;
            return;
        }
        effectTimer = duration;
        effectType = type;
        switch (type) {
            case 0:
                particles = new short[60][4];
                windSpeed = 6;
                return;
            case 1:
                particles = new short[60][5];
                return;
            // Type 2 gives every particle its state now, with an extra scatter of up to 30 pixels
            // in each axis, so the screen starts filled instead of waiting for shapes to drift in
            // from the edges.
            case 2:
                particles = new short[60][5];
                windSpeed = 6;
                for (int i = 0; i < particles.length; i++) {
                    particles[i][0] = (short) MathUtil.randomRange(300, 500);
                    particles[i][1] = (short) MathUtil.randomRange(1, 5);
                    particles[i][2] = (short) MathUtil.randomRange(0, 480 + 80);
                    particles[i][3] = particles[i][2] < 240 ?
                            (short) 0 : (short) (particles[i][2] - 240);
                    particles[i][2] = particles[i][2] > 240 ?
                            (short) 240 : particles[i][2];
                    particles[i][3] += MathUtil.randomRange(-30, 30);
                    particles[i][2] += MathUtil.randomRange(-30, 30);
                    particles[i][4] = particles[i][1];
                }
                break;
        }
    }

    /**
     * Uses the first row with no frames left. When all rows are busy, the table grows by five
     * rows, the old rows are carried over by reference, and the first new row is used; example:
     * ten busy rows give fifteen rows with row 10 filled.
     */
    public final void addFloater(int duration, int icon, int value, int startX, int startY, int velocityX, int velocityY, int type) {
        floatersActive = true;
        for (int i = 0; i < floaters.length; i++) {
            if (floaters[i][0] <= 0) {
                floaters[i][0] = duration;
                floaters[i][1] = icon;
                floaters[i][2] = value;
                floaters[i][3] = startX;
                floaters[i][4] = startY;
                floaters[i][5] = velocityX;
                floaters[i][6] = velocityY;
                floaters[i][7] = type;
                return;
            }
            if (i == floaters.length - 1) {
                int[][] tmp = new int[floaters.length + 5][8];
                for (int j = 0; j < floaters.length; j++) {
                    tmp[j] = floaters[j];
                }
                floaters = tmp;
                floaters[++i][0] = duration;
                floaters[i][1] = icon;
                floaters[i][2] = value;
                floaters[i][3] = startX;
                floaters[i][4] = startY;
                floaters[i][5] = velocityX;
                floaters[i][6] = velocityY;
                floaters[i][7] = type;
                return;
            }
        }

    }

    /**
     * Shows the bar on the next state 1 frame only, and makes a combo that expires in this tick
     * pay triple mana.
     */
    public final void setProgress(int current, int max) {
        progress = current;
        progressMax = max;
        showProgress = true;
        bonusActive = true;
    }

    /**
     * Each hit gives the combo another 38 frames before it turns into mana.
     */
    public final void addCombo() {
        comboCount++;
        comboTimer = 38;
    }

    /**
     * Price is the sum over the chest's spawn table rows of item stat column 2 * 20 * quantity;
     * example: one row with stat 15 and quantity 2 costs 600. The text box must be filled before
     * entering state 3, which draws and reads it.
     */
    public final void askPurchase(Chest chest) {
        awaitingChoice = true;
        pendingItem = chest;
        itemCost = 0;
        for (int i = 0; i < GameData.spawnTable[chest.variant].length; i++) {
            itemCost += GameData.itemStats[ GameData.spawnTable[chest.variant][i][0] ][ GameData.spawnTable[chest.variant][i][1] ][2] * 20 * GameData.spawnTable[chest.variant][i][2];
        }

        setTextLines((new StringBuffer()).append("是否花费").append(itemCost).append("金钱开启神秘宝箱，获取强力隐藏装备").toString(), "是", "否");
        setState(3);
    }

    /**
     * Keys are checked in order and the first match wins: one key selects option 0, another option
     * 1, and the confirm key hides the box and returns the selected option. -1 means no choice
     * yet.
     */
    public final int getSelection() {
        if (MainCanvas.consumeKey(8)) {
            selectedOption = 0;
            return -1;
        }
        if (MainCanvas.consumeKey(4)) {
            selectedOption = 1;
            return -1;
        }
        if (MainCanvas.consumeKey(4112)) {
            showTextBox = false;
            return selectedOption;
        }
        return -1;
    }

    /**
     * Wraps the text greedily by pixel width and selects the first option. An empty string gives
     * no lines but still shows the box; an exception, such as more than five lines or a null
     * string, returns early with the box not shown and labels unchanged.
     */
    public final void setTextLines(String string, String yesLabel, String noLabel) {
        char[] ca;

        try {
            ca = string.toCharArray();
            int width = 0;
            int lineStart = 0;
            lineCount = 0;

            // wrap the text into lines of at most 152 pixels
            for (int lineEnd = 0; lineEnd < ca.length; lineEnd++) {
                // Example with 12-pixel characters: twelve fit in 144 pixels, and the thirteenth
                // makes 156, so the twelve become a line and the new line starts with that
                // character's width.
                width += FontHolder.font.charWidth(ca[lineEnd]);
                if (width > 152) {
                    textLines[lineCount] = new char[lineEnd - lineStart];
                    for (int k = 0; k < textLines[lineCount].length; k++) {
                        textLines[lineCount][k] = ca[lineStart + k];
                    }
                    width = FontHolder.font.charWidth(ca[lineEnd]);
                    lineStart = lineEnd;
                    lineCount = (byte) (lineCount + 1);
                }
                // The last character flushes whatever remains as the final line.
                if (lineEnd == ca.length - 1) {
                    textLines[lineCount] = new char[lineEnd - lineStart + 1];
                    for (int k = 0; k < textLines[lineCount].length; k++) {
                        textLines[lineCount][k] = ca[lineStart + k];
                    }
                    lineCount = (byte) (lineCount + 1);
                }
            }

            optionLabels[0] = yesLabel;
            optionLabels[1] = noLabel;
            selectedOption = 0;
            showTextBox = true;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Draws a 176x204 outer panel, a 160x105 inner panel with the lines centred on x 120 (anchor
     * 17 is HCENTER | TOP), and two option buttons 34 pixels apart, the selected one with panel
     * frame 18.
     */
    private void drawTextBox(Graphics g) {
        GameScreen.getInstance().drawPanelFrame(g, 14, 32, 58, 240 - 2 * 32, 204);
        GameScreen.getInstance().drawPanelFrame(g, 15, 32 + 8, 74, 240 - 2 * (32 + (8)), 105);

        g.setColor(0xffffff);
        for (byte i = 0; i < lineCount; i++) {
            g.drawChars(textLines[i], 0, textLines[i].length, 120, 80 + i * (FontHolder.lineHeight + 2), 17);
        }

        for (byte i = 0; i < 2; i++) {
            GameScreen.getInstance().drawPanelFrame(g, i == selectedOption ? 18 : 13, 32 + 8,
                    185 + i * 34, 240 - 2 * (32 + 8), 30);
            g.setColor(0xffffff);
            g.drawString(optionLabels[i], 120, 199 - FontHolder.fontAscent + i * 34, 17);
        }

    }

    /**
     * When head equals tail the wrapped formula gives 40, which still passes, so an empty queue
     * accepts entries. A full queue of 39 drops the new entry without notice. The entry array is
     * kept by reference.
     */
    public final void enqueueHint(short[] entry) {
        if (queueTail > queueHead) {
            queueLength = queueTail - queueHead;
        } else {
            queueLength = (queueTail + hintQueue.length) - queueHead;
        }

        if (queueLength == hintQueue.length - 1) {
            return;
        }
        hintQueue[queueTail] = entry;
        if (++queueTail >= hintQueue.length) {
            queueTail = 0;
        }
    }

    /**
     * A sprite already present, by identity, is ignored. The three index arrays grow together by
     * five so they keep the length of sprites. The new sprite goes last in drawOrder until the
     * next sortSprites places it; drawOrder and visibleOrder must already exist from loading step
     * 40.
     */
    public final void addSprite(Sprite sprite) {
        for (short q = 0; q < spriteCount; q++) {
            if (sprite == sprites[q]) {
                return;
            }
        }

        spriteCount++;
        if (spriteCount > sprites.length) {
            Sprite[] tmp = new Sprite[sprites.length + 5];
            System.arraycopy(sprites, 0, tmp, 0, sprites.length);
            sprites = tmp;
            short[] order = new short[drawOrder.length + 5];
            System.arraycopy(drawOrder, 0, order, 0, drawOrder.length);
            drawOrder = order;
            short[] visible = new short[visibleOrder.length + 5];
            System.arraycopy(visibleOrder, 0, visible, 0, visibleOrder.length);
            visibleOrder = visible;
        }
        sprites[spriteCount - 1] = sprite;
        drawOrder[spriteCount - 1] = (short) (spriteCount - 1);
        // A creature also joins towers, with its towerIndex set to its slot, and is listed in
        // activeTowers until sortSprites rebuilds that list.
        if (sprite.isCreature) {
            towerCount = towerCount + 1;
            if (towerCount > towers.length) {
                Creature[] tmp = new Creature[towers.length + 5];
                System.arraycopy(towers, 0, tmp, 0, towers.length);
                towers = tmp;
            }
            towers[towerCount - 1] = (Creature) sprite;
            towers[towerCount - 1].towerIndex = towerCount - 1;
            activeTowers[towerCount - 1] = (short) (towerCount - 1);
        }
    }

    /**
     * Creature slots after the removed one shift down and get new towerIndex values, so slot
     * numbers held in targetIndex, candidates or reservedSlots can then point at other creatures.
     */
    public final void removeSprite(Sprite sprite) {
        if (sprite.isCreature) {
            for (short q = 0; q < towerCount; q++) {
                if (towers[q] == sprite) {
                    System.arraycopy(towers, q + 1, towers, q, towerCount - q - 1);
                    towerCount--;
                    towers[towerCount] = null;
                    for (short q2 = q; q2 < towerCount; q2++) {
                        towers[q2].towerIndex = q2;
                    }
                    break;
                }
            }

        }
        // destroy runs only if the sprite is found. Indices after it shift, so drawOrder is
        // rebuilt as the identity order and fully re-sorted.
        for (short q = 0; q < spriteCount; q++) {
            if (sprite == sprites[q]) {
                sprite.destroy();
                System.arraycopy(sprites, q + 1, sprites, q, spriteCount - q - 1);
                spriteCount--;
                sprites[spriteCount] = null;
                for (short q2 = 0; q2 < spriteCount; q2++) {
                    drawOrder[q2] = q2;
                }

                sortSprites();
                return;
            }
        }

    }

    /**
     * candidates must hold at least one entry.
     */
    public static int pickRandomCandidate() {
        return candidates[ MathUtil.randomRange(0, candidates.length - 1) ];
    }

    /**
     * Removes entries whose creature has hp exactly 0; i-- makes the loop check the entry that
     * moved into the removed position.
     */
    public static void pruneCandidates() {
        for (int i = 0; i < candidates.length; i++) {
            Creature tower=towers[candidates[i]];
            if (tower.hp == 0) {
                candidates = MathUtil.removeAt(candidates, i--);
            }
        }
    }

    /**
     * Starts from the creature at targetIndex, kept only if its distance is above 0, and switches
     * to the player when the player is strictly closer. Example: target at 50 and player at 30
     * returns the player's towerIndex.
     */
    public static int findTarget(Creature unit) {
        int bestDist = 0;
        int bestIdx = -1;
        if (targetIndex != -1) {
            bestDist = unit.distanceTo(towers[targetIndex]);
            if (bestDist > 0) {
                bestIdx = targetIndex;
            }
            final int playerDist = unit.distanceTo(GameState.player);
            if (playerDist < bestDist) {
                bestIdx = GameState.player.towerIndex;
            }
        }
        return bestIdx;
    }

    /**
     * Returns a slot in towers, or -1. Mask 1 scans creatures that can act and for which
     * Creature.disjoint with 1 is true, keeping the closest within 30000. Mask 2 weighs the asset
     * bundle, when present, able to act and in a state above 0, against the player, who wins when
     * strictly closer. Other masks return -1.
     */
    public static int findNearestTarget(Creature unit) {
        int bestDist = 30000;
        int bestIdx = -1;
        int dist;
        switch (unit.groupMask) {
            case 1:
                for (int i = 0; i < towerCount; i++) {
                    if (!Creature.disjoint((byte) 1, towers[i].groupMask)) {
                        continue;
                    }
                    if (!towers[i].canAct()) {
                        continue;
                    }
                    dist = unit.distanceTo(towers[i]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = i;
                    }
                }
                break;

            case 2:
                if (GameState.assetBundle != null &&
                        GameState.assetBundle.canAct() &&
                        GameState.assetBundle.state > 0) {
                    bestDist = unit.distanceTo(GameState.assetBundle);
                    bestIdx = GameState.assetBundle.towerIndex;
                }
                dist = unit.distanceTo(GameState.player);
                if (dist < bestDist) {
                    bestIdx = GameState.player.towerIndex;
                }
                break;
        }
        return bestIdx;
    }


    /**
     * Mode 0 clears every row that matches all four values. Mode 1 stores the values in the first
     * row whose attacker type is 0. Values are stored as shorts, and an attacker type of 0 makes
     * the row look free again.
     */
    public static void updateSlots(int targetNum, int attackerType, int mode, int attackerId, int weaponNum) {

        switch (mode) {
            case 0:
                for (int i = 0; i < reservedSlots.length; i++) {
                    if (reservedSlots[i][0] == targetNum && reservedSlots[i][1] == attackerType && reservedSlots[i][2] == attackerId && reservedSlots[i][3] == weaponNum) {
                        reservedSlots[i][0] = 0;
                        reservedSlots[i][1] = 0;
                        reservedSlots[i][2] = 0;
                        reservedSlots[i][3] = 0;
                    }
                }

                break;
            case 1:
                for (int i = 0; i < reservedSlots.length; i++) {
                    if (reservedSlots[i][1] == 0) {
                        reservedSlots[i][0] = (short) targetNum;
                        reservedSlots[i][1] = (short) attackerType;
                        reservedSlots[i][2] = (short) attackerId;
                        reservedSlots[i][3] = (short) weaponNum;
                        return;
                    }
                    if (i == reservedSlots.length - 1) {
                        short[][] tmp = new short[reservedSlots.length + 5][4];
                        tmp[reservedSlots.length][0] = (short) targetNum;
                        tmp[reservedSlots.length][1] = (short) attackerType;
                        tmp[reservedSlots.length][2] = (short) attackerId;
                        tmp[reservedSlots.length][3] = (short) weaponNum;
                        System.arraycopy(reservedSlots, 0, tmp, 0, reservedSlots.length);
                        reservedSlots = tmp;
                    }
                }

                break;
        }
    }
}
